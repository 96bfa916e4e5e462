/*
 * Adds one license to the POM, passing the extension's licenseName and licenseUrl to set as they
 * are rather than reading their values here.
 */
package io.github.dorvenia.publish

import org.gradle.api.Action
import org.gradle.api.publish.maven.MavenPomLicenseSpec

internal class LicenseConfigurator(private val extension: PublishExtension) : Action<MavenPomLicenseSpec> {
    override fun execute(licenses: MavenPomLicenseSpec) {
        licenses.license {
            name.set(extension.licenseName)
            url.set(extension.licenseUrl)
        }
    }
}
