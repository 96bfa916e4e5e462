/*
 * Reads local.properties from the root project directory and returns null when that path is not a
 * regular file.
 */
package io.github.dorvenia.publish

import java.io.File
import java.util.Properties
import org.gradle.api.Project

internal class LocalPropertiesLoader(private val project: Project) {
    fun load(): Properties? =
        project.rootProject.file("local.properties").takeIf(File::isFile)?.let { file ->
            file.inputStream().use { Properties().apply { load(it) } }
        }
}
