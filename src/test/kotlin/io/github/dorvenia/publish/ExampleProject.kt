package io.github.dorvenia.publish

import java.io.File

// A copy of example/ in a test's folder, its build script followed by the test's own lines.
internal fun exampleProject(parent: File, buildScript: String = "", localProperties: String = ""): File {
    val dir = File(parent, "example")
    File("example/src").copyRecursively(File(dir, "src"))
    File(dir, "build.gradle").writeText(File("example/build.gradle").readText() + buildScript)
    File(dir, "local.properties").writeText(localProperties)
    return dir
}
