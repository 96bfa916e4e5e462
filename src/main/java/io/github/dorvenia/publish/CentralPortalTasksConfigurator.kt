/*
 * Wires Gradle tasks that prepare a Maven Central Portal bundle and guard Central snapshot
 * publishing. The bundle path runs as a chain of dependencies: the bundle-repository publish tasks
 * depend on a clean of the shared repository directory, signing depends on those publish tasks,
 * zipping on signing, and upload on the zip. Snapshot publish tasks are checked at execution for a
 * -SNAPSHOT version and for credentials. Settings come from the constructor, with local.properties
 * consulted as a fallback.
 */
package io.github.dorvenia.publish

import java.util.Properties

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.bundling.Zip

internal class CentralPortalTasksConfigurator(
    private val project: Project,
    private val localProperties: Properties?,
    private val centralPortalRepository: Provider<Directory>,
    private val centralCredentials: CentralCredentials?,
    private val centralPortalUrl: String,
) {
    /**
     * The calls here only register or configure tasks, so their order does not set execution
     * order; the dependsOn links do.
     */
    fun configure() {
        val cleanCentralPortalRepository = registerCleanTask()

        configureCentralPortalPublishTasks(cleanCentralPortalRepository)
        configureSnapshotPublishTasks()
        registerSnapshotAlias()
        registerSigningTask()
        registerZipTask()
        registerUploadTask()
    }

    /**
     * Deleting the whole directory first keeps files from earlier versions out of the signed
     * bundle.
     */
    private fun registerCleanTask(): TaskProvider<Delete> = project.tasks.register("cleanCentralPortalRepository", Delete::class.java) {
        delete(centralPortalRepository)
    }

    /**
     * Typed as Any because dependsOn accepts any dependency notation, including a TaskProvider.
     */
    private fun configureCentralPortalPublishTasks(cleanTask: Any) {
        // matching plus configureEach is lazy and also applies to matching tasks created later.
        project.tasks.matching {
            it.name.startsWith("publish") && it.name.endsWith("PublicationToCentralPortalBundleRepository")
        }.configureEach { dependsOn(cleanTask) }
    }

    private fun configureSnapshotPublishTasks() {
        project.tasks.matching {
            it.name.startsWith("publish") && it.name.endsWith("PublicationToCentralSnapshotsRepository")
        }.configureEach {
            // Checks run in doFirst, at execution, so configuring the build never fails on a
            // release version.
            doFirst {
                // For example, "1.0-SNAPSHOT" passes and "1.0" fails.
                if (!project.version.toString().endsWith("-SNAPSHOT")) {
                    throw GradleException("Central snapshot publication requires a -SNAPSHOT project version.")
                }
                if (centralCredentials == null) {
                    throw GradleException("Set centralPortalUsername/centralPortalPassword or centralPortalToken in local.properties.")
                }
            }
        }
    }

    private fun registerSnapshotAlias() {
        project.tasks.register("publishCentralSnapshot") {
            group = "publishing"
            description = "Publishes a -SNAPSHOT artifact to Maven Central snapshots."
            // Passing the live filtered collection makes the alias depend on every snapshot
            // publish task, whichever publications exist.
            dependsOn(
                project.tasks.matching {
                    it.name.startsWith("publish") && it.name.endsWith("PublicationToCentralSnapshotsRepository")
                },
            )
        }
    }

    private fun registerSigningTask() {
        project.tasks.register("signCentralPortalBundle") {
            group = "publishing"
            description = "Creates ASCII-armored GPG detached signatures for the Central Portal repository files."
            dependsOn(
                project.tasks.matching {
                    it.name.startsWith("publish") && it.name.endsWith("PublicationToCentralPortalBundleRepository")
                },
            )
            // The directory is both input and output because signatures are written next to the
            // files being signed.
            inputs.dir(centralPortalRepository)
            outputs.dir(centralPortalRepository)

            doLast {
                // The key id may be null when neither source sets it.
                GpgSigner(signingKeyId(), centralPortalRepository.get().asFile).signRepository()
            }
        }
    }

    private fun registerZipTask() {
        project.tasks.register("zipCentralPortalBundle", Zip::class.java) {
            group = "publishing"
            description = "Builds a signed Maven Central Portal upload bundle."
            dependsOn("signCentralPortalBundle")
            // For a project "lib" at version "1.2" this gives "lib-1.2-central-portal.zip" under
            // build/central-portal.
            archiveFileName.set("${project.name}-${project.version}-central-portal.zip")
            destinationDirectory.set(project.layout.buildDirectory.dir("central-portal"))
            from(centralPortalRepository)
        }
    }

    private fun registerUploadTask() {
        project.tasks.register("uploadCentralPortalBundle") {
            group = "publishing"
            description = "Uploads the signed bundle to the Maven Central Publisher Portal with automatic publishing."
            dependsOn("zipCentralPortalBundle")
            // flatMap keeps the archive path lazy, so it resolves after the Zip task is
            // configured.
            val bundle = project.tasks.named("zipCentralPortalBundle", Zip::class.java).flatMap { it.archiveFile }
            inputs.file(bundle)

            doLast {
                // Built inside doLast, so missing credentials fail only when the upload actually
                // runs.
                val uploader = CentralPortalUploader(CentralPortalTokenProvider(localProperties), centralPortalUrl)
                uploader.upload(bundle.get().asFile, "${project.name}-${project.version}", project.logger)
            }
        }
    }

    /**
     * A Gradle property named signingKeyId wins over the same key in local.properties.
     */
    private fun signingKeyId(): String? = project.providers
        .gradleProperty("signingKeyId")
        .orNull
        ?: localProperties?.getProperty("signingKeyId")
}
