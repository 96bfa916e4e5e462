/*
 * Copies the SCM connection, developer connection and URL from the extension into a POM scm block,
 * skipping any value left unset.
 */
package io.github.dorvenia.publish

import org.gradle.api.Action
import org.gradle.api.publish.maven.MavenPomScm

class ScmConfigurator(
    private val extension: PublishExtension,
) : Action<MavenPomScm> {
    override fun execute(scm: MavenPomScm) {
        extension.scmConnection.orNull?.let(scm.connection::set)
        extension.scmDeveloperConnection.orNull?.let(scm.developerConnection::set)
        extension.scmUrl.orNull?.let(scm.url::set)
    }
}
