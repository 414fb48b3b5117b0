/*
 * Stand-in for app-updates.example, the app's release manifest: /version.json serves
 * stubs/data/app-updates.json.
 */
package stubs

object AppUpdatesStub : StubHost {
    override fun handle(request: StubRequest): StubResponse? =
        if (request.path == "/version.json") StubResponse(StubServer.data("app-updates.json")) else null
}
