// Stands in for the Android Gradle plugin (com.android.library), which isn't served here: only the
// android.publishing.singleVariant(...) surface that the publish plugin calls, giving the software
// component an Android release variant would give, with the project's src/main as its .aar.
package io.github.dorvenia.publish.stubs

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.attributes.DocsType
import org.gradle.api.attributes.Usage
import org.gradle.api.component.AdhocComponentWithVariants
import org.gradle.api.component.SoftwareComponentFactory
import org.gradle.api.tasks.bundling.Zip

abstract class AndroidLibraryPlugin @Inject constructor(
    private val components: SoftwareComponentFactory,
) : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("android", AndroidExtension::class.java, LibraryPublishing(project, components))
    }
}

abstract class AndroidExtension @Inject constructor(private val publishing: LibraryPublishing) {
    fun publishing(action: Action<LibraryPublishing>) = action.execute(publishing)
}

class LibraryPublishing(private val project: Project, private val components: SoftwareComponentFactory) {
    fun singleVariant(variantName: String): LibraryVariant {
        val component = components.adhoc(variantName)
        project.components.add(component)
        return LibraryVariant(project, component, variantName).apply { addVariant(null) }
    }
}

class LibraryVariant(
    private val project: Project,
    private val component: AdhocComponentWithVariants,
    private val variantName: String,
) {
    fun withSourcesJar() = addVariant(DocsType.SOURCES)

    // No documentation tool runs here: the javadoc jar is left empty.
    fun withJavadocJar() = addVariant(DocsType.JAVADOC)

    // The library itself is the .aar; sources and javadoc are jars with their classifier.
    internal fun addVariant(classifier: String?) {
        val extension = if (classifier == null) "aar" else "jar"
        val name = variantName + (classifier?.replaceFirstChar(Char::uppercase) ?: "")
        val archive = project.tasks.register("bundle${name.replaceFirstChar(Char::uppercase)}", Zip::class.java) {
            archiveBaseName.set(project.name)
            archiveClassifier.set(classifier)
            archiveExtension.set(extension)
            destinationDirectory.set(project.layout.buildDirectory.dir("outputs/$extension"))
            if (classifier != DocsType.JAVADOC) from("src/main")
        }
        val elements = project.configurations.create("${name}Elements") {
            isCanBeResolved = false
            attributes.attribute(Usage.USAGE_ATTRIBUTE, project.objects.named(Usage::class.java, Usage.JAVA_RUNTIME))
            // Sources and javadoc need attributes of their own, as a variant's must be unique.
            classifier?.let { attributes.attribute(DocsType.DOCS_TYPE_ATTRIBUTE, project.objects.named(DocsType::class.java, it)) }
            outgoing.artifact(archive)
        }
        component.addVariantsFromConfiguration(elements) {}
    }
}
