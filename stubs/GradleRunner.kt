// Stands in for Gradle's launcher, which can't be installed here: builds a project with ProjectBuilder
// on Gradle's real runtime, evaluates its build.gradle and runs tasks after their dependencies.
package io.github.dorvenia.publish.stubs

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.properties.GradleProperties
import org.gradle.testfixtures.ProjectBuilder

class GradleRunner(private val projectDir: File, private val gradleProperties: Map<String, String> = emptyMap()) {
    fun run(vararg taskNames: String): Project {
        val project = ProjectBuilder.builder()
            .withProjectDir(projectDir)
            .withName(projectDir.name)
            .withGradleUserHomeDir(File(System.getProperty("user.home"), ".gradle"))
            .build() as ProjectInternal
        handInGradleProperties(project)
        project.evaluate()
        val done = mutableSetOf<Task>()
        taskNames.forEach { execute(project.tasks.getByName(it), done) }
        return project
    }

    // No execution engine comes with ProjectBuilder: each task runs once, after its dependencies.
    private fun execute(task: Task, done: MutableSet<Task>) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).forEach { execute(it, done) }
        println("> Task ${task.path}")
        task.outputs.files.forEach { it.parentFile.mkdirs() }
        task.actions.forEach { it.execute(task) }
    }

    // ProjectBuilder's build services answer no Gradle property; -P values take their place, and
    // become project properties, as Gradle's -P does.
    private fun handInGradleProperties(project: ProjectInternal) {
        gradleProperties.forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
        val ownServices = (project.gradle as GradleInternal).owner.read("buildServices").read("ownServices")
        val provider = (ownServices.read("providersByType") as Map<Class<*>, List<Any>>)
            .getValue(GradleProperties::class.java).single()
        provider.field("instance").set(
            provider,
            object : GradleProperties {
                override fun find(name: String): Any? = gradleProperties[name]
                override fun mergeProperties(properties: Map<String, Any>) = properties + gradleProperties
                override fun getProperties(): Map<String, Any> = gradleProperties
            },
        )
    }

    private fun Any.read(name: String): Any = field(name).get(this)

    private fun Any.field(name: String) = generateSequence<Class<*>>(javaClass) { it.superclass }
        .firstNotNullOf { type -> type.declaredFields.find { it.name == name } }
        .apply { isAccessible = true }
}

// Used as gradle is: gradle [-p DIR] [-Pname=value ...] TASK ...
fun main(args: Array<String>) {
    var projectDir = File(".")
    val properties = mutableMapOf<String, String>()
    val tasks = mutableListOf<String>()
    val rest = args.iterator()
    for (arg in rest) {
        when {
            arg == "-p" -> projectDir = File(rest.next())
            arg.startsWith("-P") -> arg.substring(2).split("=", limit = 2).let { properties[it[0]] = it.getOrElse(1) { "" } }
            else -> tasks += arg
        }
    }
    try {
        GradleRunner(projectDir.canonicalFile, properties).run(*tasks.toTypedArray())
    } catch (failure: Throwable) {
        generateSequence(failure) { it.cause }.forEach { System.err.println(it.message) }
        exitProcess(1)
    }
    // Gradle's services keep threads alive after the build.
    exitProcess(0)
}
