/*
 * Sets up Maven publishing for an Android library. Once the com.android.library plugin is applied
 * and the project is evaluated, it asks the Android extension to publish the configured variant
 * with sources and javadoc jars. It then registers a Maven publication built from that variant's
 * software component. The Android extension is reached by reflection, so if an expected method is
 * missing that step is skipped without error. A missing component, however, fails the build with a
 * GradleException.
 */
package io.github.dorvenia.publish

import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication

class AndroidPublishingConfigurator(
    private val project: Project,
    private val extension: PublishExtension,
) {
    fun configure() {
        project.pluginManager.withPlugin("com.android.library") {
            // Waiting for afterEvaluate lets the build script set variantName and publicationName
            // before they are read.
            project.afterEvaluate {
                // This runs first so the variant is requested before registerPublication looks up
                // its component.
                configureReleaseVariant()
                registerPublication()
            }
        }
    }

    // Calls android.publishing { singleVariant(...) } reflectively.
    private fun configureReleaseVariant() {
        // If there is no android extension or no publishing(Action) method, nothing is configured
        // and the method returns quietly.
        val android = project.extensions.findByName("android") ?: return
        val publishingMethod = android.javaClass.methods
            .firstOrNull {
                it.name == "publishing" &&
                    it.parameterTypes.size == 1 &&
                    Action::class.java.isAssignableFrom(it.parameterTypes[0])
            } ?: return

        publishingMethod.invoke(
            android,
            Action<Any> {
                // A null result means no singleVariant(String) method was found, so no extra jars
                // are requested.
                val variant = singleVariant(extension.variantName.get()) ?: return@Action
                variant.invokeNoArg("withSourcesJar")
                variant.invokeNoArg("withJavadocJar")
            },
        )
    }

    internal fun registerPublication() {
        val variantName = extension.variantName.get()
        // The component is looked up by the variant name, e.g. variantName "release" needs a
        // component named "release".
        val component = project.components.findByName(variantName)
            ?: throw GradleException(
                "Android component '$variantName' was not found. " +
                    "Apply com.android.library before io.github.dorvenia.publish or configure " +
                    "android.publishing.singleVariant(\"$variantName\").",
            )

        project.extensions.configure(
            PublishingExtension::class.java,
            object : Action<PublishingExtension> {
                override fun execute(publishing: PublishingExtension) {
                    // Registering the publication runs MavenPublicationConfigurator only when the
                    // publication is realized, not right away.
                    publishing.publications.register(
                        extension.publicationName.get(),
                        MavenPublication::class.java,
                        MavenPublicationConfigurator(project, extension, component),
                    )
                }
            },
        )
    }

    private fun Any.singleVariant(variantName: String): Any? {
        val method = javaClass.methods
            .firstOrNull {
                it.name == "singleVariant" &&
                    it.parameterTypes.size == 1 &&
                    it.parameterTypes[0] == String::class.java
            } ?: return null
        return method.invoke(this, variantName)
    }

    private fun Any.invokeNoArg(methodName: String) {
        // If there is no matching no-argument method, the call does nothing.
        javaClass.methods
            .firstOrNull { it.name == methodName && it.parameterTypes.isEmpty() }
            ?.invoke(this)
    }
}
