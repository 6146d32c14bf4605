// A stand-in for the release host (the release API and its downloads), which can't be reached from here.
// It answers the latest-release path with the JSON that the app's Updates reads, computed from the file
// it serves (its name, size and sha256 digest), and serves that file. It listens on 443 at the address
// that the hosts file (stubs/hosts, -Djdk.net.hosts.file) gives the release host's names, inside the
// command's own network namespace, with its own certificate, which trust() makes the JVM's default trust.
package com.garnonia.stub

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import kotlin.io.path.createTempFile
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class Release(private val apk: File, private val out: (String) -> Unit = ::println) {
    /** The latest release's tag, and whether its published digest is a wrong one. */
    @Volatile var tag = "1.0.0"
    @Volatile var badDigest = false
    private val names = listOf("api.github.com", "github.com")
    private val cert = HeldCertificate.Builder().commonName(names[0]).apply { names.forEach { addSubjectAlternativeName(it) } }.build()
    private val server = MockWebServer()

    fun start(): Release {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(r: RecordedRequest): MockResponse {
                out("release< ${r.method} ${r.url.host}${r.url.encodedPath}")
                val seg = r.url.pathSegments   // repos/OWNER/REPO/releases/latest · OWNER/REPO/releases/download/vTAG/NAME
                return when {
                    r.url.host == names[0] && seg.size == 5 && seg[0] == "repos" && seg.drop(3) == listOf("releases", "latest") ->
                        MockResponse.Builder().addHeader("Content-Type", "application/json").body(latest(seg[1], seg[2]).toString()).build()
                    // The file is served straight from this host, whereas a real release download
                    // link answers with a redirect to another host.
                    r.url.host == names[1] && seg.size == 6 && seg[2] == "releases" && seg[3] == "download" && seg[4] == "v$tag" && seg[5] == asset(seg[1]) ->
                        MockResponse.Builder().body(Buffer().write(apk.readBytes())).build()
                    else -> MockResponse(404)
                }
            }
        }
        server.start(InetAddress.getByName(names[0]), 443)
        return this
    }

    fun stop() = server.close()

    private fun asset(repo: String) = "$repo-$tag-full.apk"

    private fun latest(owner: String, repo: String): JSONObject {
        val page = "https://${names[1]}/$owner/$repo/releases"
        val sha = if (badDigest) "0".repeat(64) else Computer.sha(apk)
        return JSONObject().put("tag_name", "v$tag").put("html_url", "$page/tag/v$tag").put("assets", JSONArray().put(JSONObject()
            .put("name", asset(repo)).put("browser_download_url", "$page/download/v$tag/${asset(repo)}")
            .put("size", apk.length()).put("digest", "sha256:$sha")))
    }

    /** Makes this stand-in's certificate the JVM's default trust (what the app's plain TLS clients check against). */
    fun trust() {
        val store = createTempFile("release-trust", ".p12").toFile().apply { deleteOnExit() }
        val keys = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("release", cert.certificate) }
        store.outputStream().use { keys.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    }
}
