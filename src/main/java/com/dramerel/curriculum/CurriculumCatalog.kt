/*
 * Loads each curriculum level named in levelFiles, in list order, through a reader that can be
 * swapped. By default the reader opens classpath JSON resources.
 */
package com.dramerel.curriculum

import java.io.InputStream

/** L0–L6 全部级别的清单与加载。 */
object CurriculumCatalog {
    /**
     * The order here sets the order of the returned levels.
     */
    val levelFiles = listOf(
        "L0Curriculum",
        "L1Curriculum",
        "L2Curriculum",
        "L3Curriculum",
        "L4Curriculum",
        "L5Curriculum",
        "L6Curriculum",
    )

    /**
     * 加载全部级别。reader 注入便于单测（默认读 classpath 资源 <name>.json），
     * 读不到的级别跳过；解析异常不在此捕获。
     */
    fun loadAll(
        resourceReader: (String) -> InputStream? = defaultReader(),
    ): List<CurriculumLevel> = levelFiles.mapNotNull { name ->
        resourceReader(name)?.use { CurriculumLoader.loadLevel(it) }
    }

    /**
     * If classLoader is null, every name reads as missing and loadAll returns an empty list.
     */
    fun defaultReader(): (String) -> InputStream? = { name ->
        CurriculumCatalog::class.java.classLoader?.getResourceAsStream("$name.json")
    }
}
