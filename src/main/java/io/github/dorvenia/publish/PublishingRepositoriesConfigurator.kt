/*
 * Adds three Maven repositories to the publishing extension: a plain directory under build/repo,
 * the Central Portal bundle directory supplied by the plugin, and the portal's snapshots endpoint
 * with password credentials. Each private method builds one of them as an Action, and configure
 * applies them. maven-publish derives its publish task names from each repository's name.
 */
package io.github.dorvenia.publish

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.artifacts.repositories.PasswordCredentials
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.publish.PublishingExtension

/**
 * Registers the local release, Central Portal bundle and Central snapshots repositories.
 */
class PublishingRepositoriesConfigurator(
    private val project: Project,
    private val centralPortalRepository: Provider<Directory>,
    private val centralCredentials: CentralCredentials?,
    private val centralPortalUrl: String,
) {
    fun configure() {
        project.extensions.configure(PublishingExtension::class.java) {
            repositories.maven(localReleaseRepository())
            repositories.maven(centralPortalBundleRepository())
            repositories.maven(centralSnapshotsRepository())
        }
    }

    private fun localReleaseRepository(): Action<MavenArtifactRepository> =
        Action {
            name = "localRelease"
            url = project.uri(project.layout.buildDirectory.dir("repo"))
        }

    private fun centralPortalBundleRepository(): Action<MavenArtifactRepository> =
        Action {
            name = "centralPortalBundle"
            url = project.uri(centralPortalRepository)
        }

    private fun centralSnapshotsRepository(): Action<MavenArtifactRepository> =
        Action {
            name = "centralSnapshots"
            // The path is appended to the base as given, so the base is expected without a
            // trailing slash.
            url = project.uri("$centralPortalUrl/repository/maven-snapshots/")
            credentials(PasswordCredentials::class.java) {
                // Without credentials both fields become empty strings, so the repository is still
                // registered.
                username = centralCredentials?.username.orEmpty()
                password = centralCredentials?.password.orEmpty()
            }
        }
}
