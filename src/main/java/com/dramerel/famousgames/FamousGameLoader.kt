package com.dramerel.famousgames

import java.io.InputStream
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 知名棋手棋谱加载器。
 *
 * JSON 是顶层 [FamousGame] 数组。
 * 解析失败时不抛出异常，而是返回空列表。
 */
object FamousGameLoader {
    /**
     * Extra JSON fields absent from FamousGame are skipped; without this, any unknown key would
     * make decoding throw and the whole list would come back empty.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 从 JSON 文本加载列表；解析失败时返回空列表。 */
    fun loadAll(text: String): List<FamousGame> = runCatching {
        // A malformed entry or missing required field fails the entire array, so one bad game
        // yields an empty list, not a partial one.
        json.decodeFromString(ListSerializer(FamousGame.serializer()), text)
    }.getOrElse { emptyList() }

    /** 以 UTF-8 读取输入流并加载列表；读取后关闭流。 */
    fun loadAll(stream: InputStream): List<FamousGame> =
        stream.use { loadAll(it.readBytes().toString(Charsets.UTF_8)) }

    /**
     * [resourceReader] 接受资源名并返回其 InputStream；
     * 找不到资源时返回空列表。默认使用 [defaultReader]。
     */
    fun loadAll(resourceReader: (String) -> InputStream? = defaultReader()): List<FamousGame> =
        resourceReader("FamousGames")?.use { loadAll(it) } ?: emptyList()

    /** 默认读取器：通过 ClassLoader 查找 `<name>.json` 资源。 */
    fun defaultReader(): (String) -> InputStream? = { name ->
        FamousGameLoader::class.java.classLoader?.getResourceAsStream("$name.json")
    }
}
