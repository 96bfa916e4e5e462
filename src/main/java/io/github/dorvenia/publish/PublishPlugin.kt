package io.github.dorvenia.publish

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Configures Maven Central Portal publishing: repositories, Android publications and the Central Portal tasks.
 */
class PublishPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // Applied first so PublishingExtension exists before the repositories configurator
        // configures it.
        project.pluginManager.apply("maven-publish")

        val config = project.extensions.create(
            "mavenCentralPublishing",
            PublishExtension::class.java,
        )
        val local = LocalPropertiesLoader(project).load()
        val credentials = CentralCredentials.from(local)
        // Read as signingKeyId is: the Gradle property wins over local.properties.
        val centralPortalUrl = project.providers.gradleProperty("centralPortalUrl").orNull
            ?: local?.getProperty("centralPortalUrl")
            ?: "https://central.sonatype.com"
        // One provider shared by the bundle repository and the Central Portal tasks, so the tasks
        // read the directory publishing writes.
        val bundleRepository = project.layout.buildDirectory.dir("central-portal/repository")

        PublishingRepositoriesConfigurator(
            project = project,
            centralPortalRepository = bundleRepository,
            centralCredentials = credentials,
            centralPortalUrl = centralPortalUrl,
        ).configure()
        AndroidPublishingConfigurator(project, config).configure()
        CentralPortalTasksConfigurator(
            project,
            local,
            bundleRepository,
            credentials,
            centralPortalUrl,
        ).configure()
    }
}
