/*
 * Holds the policy version and contact constants, plus an ordered list of titled sections. Some
 * section bodies interpolate the contact and effective-date constants, so editing those constants
 * changes the text.
 */
package com.dramerel.privacy

object PrivacyPolicy {
    /**
     * Raising this value makes any earlier consent stored by GuardianConsentGate fail isGranted
     * and report needsReconfirm.
     */
    const val VERSION = 1
    const val EFFECTIVE_DATE = "2026年8月30日"
    const val CONTACT_EMAIL = "contact@privacy.example"
    const val OPERATOR = "示例软件工作室"

    /**
     * List order is section order. Only the first body is a raw string, and trim() removes its
     * surrounding whitespace while keeping its inner line breaks.
     */
    val sections = listOf(
        PrivacyPolicySection(
            title = "一、我们处理的信息",
            body = """
昊昊大师坚持“最小必要”原则：
· 本地存储：孩子的学习进度、星星、连续学习天数、对局等级、题目档位、声音偏好，全部仅保存在本机，不上传、不备份。
· 网络传输：与 AI 对弈时，为计算 AI 应手，当前棋盘局面（棋盘大小、双方落子序列）会以加密方式（HTTPS）发送至我们的服务器（ai-service.example），用于即时计算后即刻丢弃，不存储、不用于任何其他目的。
            """.trim()
        ),
        PrivacyPolicySection(
            title = "二、我们不收集的信息",
            body = "本应用不注册账号、不设置密码、不嵌入任何第三方统计或广告 SDK、不读取设备标识（如 IMEI/Android ID/OAID）、不获取通讯录/相册/定位/麦克风等任何敏感权限。棋盘数据不含任何可识别孩子身份的信息。"
        ),
        PrivacyPolicySection(
            title = "三、儿童个人信息保护",
            body = "本应用面向 5-12 岁儿童。依据《儿童个人信息网络保护规定》，我们不为儿童建立个人信息档案，不收集儿童个人信息。如监护人发现任何意外收集情形，或希望删除、更正相关信息，可通过邮件联系：${CONTACT_EMAIL}，我们将在 15 个工作日内答复并处理。"
        ),
        PrivacyPolicySection(
            title = "四、监护人权利",
            body = "监护人可以随时：\n" +
                "· 在「我的」页面查看学习成果（全部为本机数据）；\n" +
                "· 通过卸载应用彻底清除本机全部数据；\n" +
                "· 通过上述邮箱咨询、投诉或行使删除权。\n" +
                "卸载应用后，本机数据随系统卸载流程一并清除。"
        ),
        PrivacyPolicySection(
            title = "五、政策更新",
            body = "本政策如有实质变更，我们将提升版本号并在应用启动时再次征求监护人同意。当前版本自 ${EFFECTIVE_DATE} 起生效。"
        )
    )
}
