package xdcl.example

import java.io.File
import kotlin.system.exitProcess
import xdcl.data.Parser
import xdcl.text.ParseException

/**
 * Example: parses the XDCL file named by the first argument and prints its syntax tree. For a wrong document
 * it prints the error message and its span (character offsets, end exclusive) and exits with 1.
 */
fun main(args: Array<String>) {
    val path = args.single()
    try {
        println(Parser.parse(File(path).readText()))
    } catch (e: ParseException) {
        System.err.println("$path: error at ${e.loc}..${e.endLoc}: ${e.message}")
        exitProcess(1)
    }
}
