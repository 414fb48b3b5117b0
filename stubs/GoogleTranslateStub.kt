/*
 * Stand-in for translate.googleapis.com/translate_a/single (client=gtx, dt=t; q in the query or a
 * form body; answer [[[translated, original, ...], ...], null, source]), one segment per line.
 * It translates English to Indonesian only (tl=id), word by word with the longest known phrase
 * from stubs/data/translate-en-id.tsv; unknown words stay as they are.
 */
package stubs

object GoogleTranslateStub : StubHost {
    private val dictionary: Map<String, String> by lazy {
        StubServer.data("translate-en-id.tsv").lines().filter { it.isNotBlank() && !it.startsWith("#") }
            .associate { it.substringBefore('\t') to it.substringAfter('\t', "") }
    }

    private fun translateLine(line: String): String {
        val tokens = Regex("[A-Za-z']+|[^A-Za-z'\\s]+").findAll(line).map { it.value }.toList()
        val out = mutableListOf<String>()
        var i = 0
        while (i < tokens.size) {
            val n = (3 downTo 1).firstOrNull { n ->
                i + n <= tokens.size && tokens.subList(i, i + n).joinToString(" ").lowercase() in dictionary
            }
            if (n == null) { out += tokens[i]; i++; continue }
            dictionary.getValue(tokens.subList(i, i + n).joinToString(" ").lowercase()).takeIf { it.isNotEmpty() }?.let { out += it }
            i += n
        }
        val text = out.joinToString(" ").replace(Regex(" ([.,!?])"), "$1")
        return if (line.firstOrNull()?.isUpperCase() == true) text.replaceFirstChar { it.uppercase() } else text
    }

    private fun json(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

    override fun handle(request: StubRequest): StubResponse? {
        if (request.path != "/translate_a/single") return null
        val form = if (request.method == "POST") StubServer.parseQuery(request.text) else emptyMap()
        val q = form["q"] ?: request.query["q"] ?: return StubResponse("missing q", "text/plain", 400)
        if (request.query["tl"] != "id") return StubResponse("unsupported target", "text/plain", 400)
        val lines = q.split('\n')
        val segments = lines.mapIndexed { i, line ->
            val end = if (i < lines.lastIndex) "\n" else ""
            "[${json(translateLine(line) + end)},${json(line + end)},null,null,10]"
        }
        return StubResponse("[[${segments.joinToString(",")}],null,\"en\"]")
    }
}
