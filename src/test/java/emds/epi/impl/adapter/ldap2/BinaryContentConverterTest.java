/*
 * Starts a directory from an LDIF file on port 389 and runs BinaryContentConverter's main in a
 * child JVM with the test's own class path. It then checks that the captured output holds the
 * expected lines for each of three users and the total count. The directory is shut down in
 * finally, whether or not the child ends in time.
 */
package emds.epi.impl.adapter.ldap2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import emds.epi.example.ActiveDirectoryStandIn;

// Runs the unchanged BinaryContentConverter.main in its own JVM against the Active Directory
// stand-in on 127.0.0.1:389 (stubs/data/hosts maps ldap.example there; port 389 needs root).
class BinaryContentConverterTest {

    @Test
    void mainListsUsersWithGuidAndSid(@TempDir Path tempDir) throws Exception {
        InMemoryDirectoryServer server = ActiveDirectoryStandIn.start(389, "stubs/data/active-directory.ldif");
        String output;
        boolean finished;
        try {
            Path out = tempDir.resolve("main.out");
            // jdk.net.hosts.file makes the child JVM resolve host names from the given file.
            // Stderr is merged into the same output file, so stack traces show up in the failure
            // messages.
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Djdk.net.hosts.file=stubs/data/hosts", "-cp", System.getProperty("java.class.path"),
                    BinaryContentConverter.class.getName())
                    .redirectErrorStream(true).redirectOutput(out.toFile()).start();
            // waitFor returns false after 60 seconds; the child is then killed, and whatever it
            // wrote so far is still read for the message.
            finished = process.waitFor(60, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
            }
            output = Files.readString(out);
        } finally {
            server.shutDown(true);
        }

        assertTrue(finished, "main did not end within 60 s:\n" + output);
        // Texts from the comments in stubs/data/active-directory.ldif.
        String[] expected = {
            ">>> CN=Alice Anders", "   name: Alice Anders", "   complete: Alice Anders",
            "GUID (String format): {e3a1f2b4-9c8d-4e7f-a6b5-c4d3e2f10987}",
            "GUID (Byte format): \\b4\\f2\\a1\\e3\\8d\\9c\\7f\\4e\\a6\\b5\\c4\\d3\\e2\\f1\\09\\87",
            "SID (String format): S-1-5-21-3623811015-3361044348-30300820-1104",
            ">>> CN=Bob Brenner", "   name: Bob Brenner", "   complete: Bob Brenner",
            "GUID (String format): {7f6e5d4c-3b2a-4190-8f7e-6d5c4b3a2918}",
            "SID (String format): S-1-5-21-3623811015-3361044348-30300820-1105",
            ">>> CN=Carla Cruz", "   name: Carla Cruz", "   complete: Carla Cruz",
            "GUID (String format): {c0ffee00-beef-4dad-b00b-feedfacecafe}",
            "SID (String format): S-1-5-21-3623811015-3361044348-30300820-1106",
            "Total results: 3",
        };
        // Each expected line must equal a whole output line, in any order, so extra lines do not
        // fail the test.
        for (String line : expected) {
            assertTrue(output.lines().anyMatch(line::equals), "missing line \"" + line + "\" in:\n" + output);
        }
    }
}
