/*
 * Holds the publishing settings as lazy Gradle properties, grouped into publication coordinates,
 * POM metadata, developer, SCM and extra artifacts. The plugin registers it as
 * mavenCentralPublishing and hands it to the Android configurator, and ScmConfigurator reads its
 * SCM values when it runs.
 */
package io.github.dorvenia.publish

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/**
 * Abstract with an injected ObjectFactory so Gradle can instantiate it through extensions.create
 * and supply the factory itself.
 */
abstract class PublishExtension @Inject constructor(objects: ObjectFactory) {
    val publicationName: Property<String> = objects.property(String::class.java).convention("release")
    val variantName: Property<String> = objects.property(String::class.java).convention("release")
    /**
     * These coordinates have no convention, so they stay absent until a build script sets them.
     */
    val groupId: Property<String> = objects.property(String::class.java)
    val artifactId: Property<String> = objects.property(String::class.java)
    val version: Property<String> = objects.property(String::class.java)

    val pomName: Property<String> = objects.property(String::class.java)
    val pomDescription: Property<String> = objects.property(String::class.java)
    val pomUrl: Property<String> = objects.property(String::class.java)
    val licenseName: Property<String> = objects.property(String::class.java)
        .convention("The Apache License, Version 2.0")
    val licenseUrl: Property<String> = objects.property(String::class.java)
        .convention("https://www.apache.org/licenses/LICENSE-2.0.txt")

    val developerId: Property<String> = objects.property(String::class.java)
    val developerName: Property<String> = objects.property(String::class.java)
    val developerEmail: Property<String> = objects.property(String::class.java)

    val scmConnection: Property<String> = objects.property(String::class.java)
    val scmDeveloperConnection: Property<String> = objects.property(String::class.java)
    val scmUrl: Property<String> = objects.property(String::class.java)

    /**
     * The empty-list convention makes get() return an empty list rather than fail when nothing is
     * added.
     */
    val extraPomArtifacts: ListProperty<Any> = objects.listProperty(Any::class.java).convention(emptyList())
}
