/*
 * Checks that ConfManager.initialize reads conf/elastix.properties under the home folder it is
 * given into its static getters, and refuses a home without that file. Each test builds its own
 * home in a fresh temporary folder. The getters are static, so what one initialize loads stays
 * until the next one.
 */
package bellarel.com.zohocorp.zoho.ztiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the settings text as conf/elastix.properties in the test's temporary folder and
     * returns the folder's path, which is the home that initialize expects. Call it at most once
     * per test, because newFolder fails when a conf folder already exists.
     */
    private String home(String settings) throws IOException {
        File conf = folder.newFolder("conf");
        Files.writeString(new File(conf, "elastix.properties").toPath(), settings);
        return folder.getRoot().getPath();
    }

    @Test
    public void initializeReadsEachSetting() throws IOException {
        assertTrue(ConfManager.initialize(home("asterisk.server=pbx.local\nasterisk.manager.username=user\n"
                + "asterisk.manager.password=pass\noutgoingcallcontext=ctx\noutboundcallchannel=IAX2\n"
                + "callrecording=true\ncallrecording.domainname=rec.example.com\ncallrecording.folderstructure=Mon\n"
                + "callrecording.filenameformat=fmt\ncallrecording.fileformat=mp3\ndevelopement=true\nrandomDuration=true\n")));

        assertEquals("pbx.local", ConfManager.getServerName());
        assertEquals("user", ConfManager.getManagerUserName());
        assertEquals("pass", ConfManager.getManagerPasswd());
        assertEquals("ctx", ConfManager.getOutGoingCallContext());
        assertEquals("IAX2", ConfManager.getOutboundcallchannel());
        assertTrue(ConfManager.isCallRecordingEnabled());
        assertEquals("rec.example.com", ConfManager.getCallRecordingDomain());
        assertEquals("Mon", ConfManager.getCallRecordingFolderStructure());
        assertEquals("fmt", ConfManager.getCallRecordingFileStruture());
        assertEquals("mp3", ConfManager.getCallRecordingFormat());
        assertTrue(ConfManager.isDevelopement());
        assertTrue(ConfManager.isRandomDuration());
    }

    @Test
    public void aHomeWithoutTheSettingsFileIsRefused() {
        // The temporary root holds no conf folder here, so initialize finds no settings file and
        // returns false.
        assertFalse(ConfManager.initialize(folder.getRoot().getPath()));
    }

    @Test
    public void upperCaseTrueTurnsRecordingOnAndOtherTextOff() throws IOException {
        // Only the text true, in any case, turns a flag on. TRUE enables recording, while yes
        // leaves developement off.
        ConfManager.initialize(home("callrecording=TRUE\ndevelopement=yes\n"));

        assertTrue(ConfManager.isCallRecordingEnabled());
        assertFalse(ConfManager.isDevelopement());
    }
}
