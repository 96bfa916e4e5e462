/*
 * Wires the plugin together by applying maven-publish and creating the extension. It then resolves
 * local properties, credentials and the portal base URL once and passes them to three
 * configurators in turn.
 */
package io.github.dorvenia.publish

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Configures Maven Central Portal publishing: repositories, Android publications and the Central Portal tasks.
 */
class PublishPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // Must run first because the repositories configurator calls
        // configure(PublishingExtension), and maven-publish is what creates that extension.
        project.pluginManager.apply("maven-publish")

        val extension = project.extensions.create(
            "mavenCentralPublishing",
            PublishExtension::class.java,
        )
        val localProperties = LocalPropertiesLoader(project).load()
        val credentials = CentralCredentials.from(localProperties)
        // Read as signingKeyId is: the Gradle property wins over local.properties.
        val centralPortalUrl = project.providers.gradleProperty("centralPortalUrl").orNull
            ?: localProperties?.getProperty("centralPortalUrl")
            ?: "https://central.sonatype.com"
        // The same directory provider goes to both the repository and task configurators, so both
        // refer to one bundle location under the build directory.
        val bundleRepository = project.layout.buildDirectory.dir("central-portal/repository")

        PublishingRepositoriesConfigurator(
            project = project,
            centralPortalRepository = bundleRepository,
            centralCredentials = credentials,
            centralPortalUrl = centralPortalUrl,
        ).configure()
        AndroidPublishingConfigurator(project, extension).configure()
        CentralPortalTasksConfigurator(
            project,
            localProperties,
            bundleRepository,
            credentials,
            centralPortalUrl,
        ).configure()
    }
}
