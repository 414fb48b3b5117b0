/*
 * Stand-in for raw.githubusercontent.com, the file host of the Nuvio plugin repositories that
 * NuvioQuickJsRunner.fetchPluginScript reads (REPO/main/providers/NAME.js). Serves the files under
 * stubs/data/raw.githubusercontent.com by their path; the plugins there are small ones of our own
 * that work against the nuvio-site.example stand-in.
 */
package stubs

import java.io.File

object NuvioPluginRepoStub : StubHost {
    private val root = File(StubServer.dataDir, "raw.githubusercontent.com").canonicalFile

    override fun handle(request: StubRequest): StubResponse? {
        val file = File(root, request.path.removePrefix("/")).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) return null
        return StubResponse(file.readBytes(), "text/plain; charset=utf-8")
    }
}
