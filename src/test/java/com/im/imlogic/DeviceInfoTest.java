/*
 * Robolectric tests of IMBaseHelper's device-facing helpers. They cover app identity read from an
 * installed package, network codes, screen and SIM information, cache folder layout, the return
 * codes of file read, write and remove, and hashes and dates. IMBaseHelper is a singleton that
 * caches app facts in private fields. Each test therefore snapshots those fields by reflection,
 * clears them to act like a fresh process, and restores the snapshot afterwards. installApp and
 * network shape the shadowed Android state that the helper then reads.
 */
package com.im.imlogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.im.imlogic.IMBaseHelper.readFileBuffer;
import static com.im.imlogic.IMBaseHelper.removeDirectory;
import static com.im.imlogic.IMBaseHelper.removeFile;
import static com.im.imlogic.IMBaseHelper.writeFileBuffer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.im.imcore.IMBridger;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

public class DeviceInfoTest extends ImTestBase {

    /**
     * Also the expected signing hash: installApp's signature is asserted to hash to it, and
     * hashesAndDays checks getSHA1 against it.
     */
    private static final String SIGN_SHA1 = "A9993E364706816ABA3E25717850C26C9CD0D89D"; // SHA-1 of "abc"
    // What IMBaseHelper keeps of the app for the life of the process: each test starts as a fresh
    // process would, and puts back what it found for the tests after it.
    private static final String[] KEPT = {"mMetaAppID", "mMetaAppKEY", "mMetaAppDebugKEY", "mAppVersionName",
            "mAppVersionCode", "mOSVersion", "mAppPackageName", "mAppSignSHA1"};
    /**
     * The values found before each test, stored by KEPT index and restored in putBack.
     */
    private final Object[] mKept = new Object[KEPT.length];
    private final IMBaseHelper mHelper = IMBaseHelper.getInstance();

    private static Field kept(int i) throws Exception {
        Field f = IMBaseHelper.class.getDeclaredField(KEPT[i]);
        f.setAccessible(true);
        return f;
    }

    private void forget() throws Exception {
        for (int i = 0; i < KEPT.length; i++) {
            // mAppVersionCode gets 0L, because Field.set cannot put null into a primitive field.
            kept(i).set(mHelper, KEPT[i].equals("mAppVersionCode") ? (Object) 0L : null);
        }
    }

    @Before
    public void freshProcess() throws Exception {
        // The snapshot must be taken before forget, or putBack would restore the cleared values.
        for (int i = 0; i < KEPT.length; i++) {
            mKept[i] = kept(i).get(mHelper);
        }
        forget();
    }

    @After
    public void putBack() throws Exception {
        for (int i = 0; i < KEPT.length; i++) {
            kept(i).set(mHelper, mKept[i]);
        }
    }

    // the app as the run installs it
    private static void installApp() {
        PackageInfo info = new PackageInfo();
        // Installed under the running app's own package name, so the helper finds it through the
        // application's package manager.
        info.packageName = app().getPackageName();
        info.versionName = "2.5.1";
        info.setLongVersionCode(251);
        info.signatures = new Signature[]{new Signature("616263")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        // The meta-data names the helper reads for the app ID and for the release and debug keys.
        // The tests expect these values unless the app sets its own.
        info.applicationInfo.metaData.putString("com.lmim.config.APPID", "meta-app");
        info.applicationInfo.metaData.putString("com.lmim.config.APPKEY_RELEASE", "rel-key");
        info.applicationInfo.metaData.putString("com.lmim.config.APPKEY_DEBUG", "dbg-key");
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    private static void network(NetworkInfo.State state, int type, int subType) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null state clears the active network. Otherwise the detailed state is looked up by the
        // State's name, which works for the CONNECTED and DISCONNECTED states used here;
        // Enum.valueOf throws for a name DetailedState lacks.
        shadowOf(cm).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), type, subType, true, state));
    }

    @Test
    public void appInfoComesFromTheInstalledPackage() throws Exception {
        installApp();
        // The u7 and t7 given here reappear below as appUid and cmimToken, and in the log header.
        start("u7", "t7");
        assertEquals("meta-app", LVIMSDK.sharedInstance().getAppID());
        assertEquals("rel-key", mHelper.getAppKEY());
        assertEquals("2.5.1", mHelper.getAppVersionName());
        assertEquals(251, mHelper.getAppVersionCode());
        assertEquals(app().getPackageName(), mHelper.getAppPackage());
        assertEquals(SIGN_SHA1, mHelper.getAppSignSHA1());

        Map<String, String> p = mHelper.getHttpCommonParams();
        // All eight common params are joined into one string, so a failure shows every value at
        // once.
        assertEquals("meta-app rel-key 251 " + SIGN_SHA1 + " u7 t7 2 GB", p.get("appId") + " " + p.get("appKey") + " "
                + p.get("appVer") + " " + p.get("appSign") + " " + p.get("appUid") + " " + p.get("cmimToken") + " "
                + p.get("devType") + " " + p.get("countryCode"));
        byte[] raw = ("meta-app|rel-key|" + p.get("timestamp") + "|" + p.get("nonce")).getBytes("UTF-8");
        // The sign param is the uppercase SHA-1 of appId|appKey|timestamp|nonce in UTF-8. %040X
        // pads to 40 digits because BigInteger drops leading zeros: a digest starting 0x0A would
        // otherwise print only 39.
        assertEquals(String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(raw))), p.get("sign"));

        Object[] header = IMBridger.getLogHeaderInfo();
        // The header slots are fixed positions, each prefixed with its IM_INIT_ label: 12 version
        // name, 13 version code, 14 app ID, 16 user, 18 signing hash. Consecutive onGetUUID calls
        // differ.
        assertEquals("IM_INIT_APPVER 2.5.1", header[12]);
        assertEquals("IM_INIT_APPVERCODE 251", header[13]);
        assertEquals("IM_INIT_APPID meta-app", header[14]);
        assertEquals("IM_INIT_UID u7", header[16]);
        assertEquals("IM_INIT_APPSIGN " + SIGN_SHA1, header[18]);
        assertNotEquals(IMBridger.onGetUUID(), IMBridger.onGetUUID());
    }

    @Test
    public void idAndKeysSetByTheAppComeBeforeMetaData() throws Exception {
        installApp();
        mHelper.setApplication(app());
        // With the package installed and nothing set by the app, setAppKey(true) answers the debug
        // key from meta-data.
        assertEquals("dbg-key", mHelper.setAppKey(true));
        // Clearing the cached facts again means the values below can only come from setIMAppIDKey,
        // while the package stays installed.
        forget();
        mHelper.setIMAppIDKey("app-x", "rk", "dk");
        // The second call doesn't override the first. The ID stays app-x and the keys stay rk and
        // dk, winning over rel-key and dbg-key from meta-data.
        mHelper.setIMAppIDKey("app-y", "rk2", "dk2");
        assertEquals("app-x", mHelper.getAppID());
        assertEquals("rk", mHelper.setAppKey(false));
        assertEquals("dk", mHelper.setAppKey(true));
    }

    @Test
    public void networkScreenSimCardsAndDnsComeFromTheDevice() {
        mHelper.setApplication(app());
        setWifi();
        // The codes match IMNetworkHelper's: 1 for Wi-Fi, 2 + subtype for mobile (LTE gives 15),
        // 2000 for other types such as Ethernet, and 0 when the network is disconnected or absent.
        // Disconnected Wi-Fi gives 0, so being connected matters more than the type.
        assertEquals(1, mHelper.getNetworkType());
        network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(2 + TelephonyManager.NETWORK_TYPE_LTE, mHelper.getNetworkType());
        network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0);
        assertEquals(2000, mHelper.getNetworkType());
        network(NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(0, mHelper.getNetworkType());
        network(null, 0, 0);
        assertEquals(0, mHelper.getNetworkType());

        assertFalse(mHelper.isPad());
        // isPad follows the screen size qualifier: false by default, true for xlarge.
        RuntimeEnvironment.setQualifiers("xlarge");
        assertTrue(mHelper.isPad());

        assertEquals("", new IMBaseHelper.IMSimCardInfo(true).getSimNames());
        // The SIM operator codes alone name nothing. Names appear only once the operator code and
        // the ISO countries are set too, and then three entries give two names.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "23410,99901,460001");
        assertEquals("", new IMBaseHelper.IMSimCardInfo(true).getSimNames());
        ShadowSystemProperties.override("gsm.operator.numeric", "23410");
        ShadowSystemProperties.override("gsm.sim.operator.iso-country", "gb,,cn");
        assertEquals("O2 UK,China Mobile", new IMBaseHelper.IMSimCardInfo(true).getSimNames());

        String dns = mHelper.getLocalDns();
        // The expected shape is lines of the form "[net.dnsN]: [value]", starting with net.dns1
        // and joined by newlines. The actual value is passed as the failure message.
        assertTrue(dns, dns.matches("\\[net\\.dns1\\]: \\[[^\\]]+\\](\\n\\[net\\.dns\\d+\\]: \\[[^\\]]+\\])*"));
    }

    @Test
    public void cacheFoldersFollowTheStorage() {
        mHelper.setApplication(app());
        // Without external storage, the internal cache folder is the disk cache; once storage is
        // mounted, the external cache folder is.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(app().getCacheDir().getPath(), mHelper.getDiskCachePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String cache = app().getExternalCacheDir().getPath();
        assertEquals(cache, mHelper.getDiskCachePath());

        // Every helper folder sits under <cache>/IM, and log type 1 adds the suffix _1.
        String base = cache + "/IM";
        assertEquals(base, mHelper.getDiskBasePath());
        assertEquals(base, mHelper.getCachePath());
        assertEquals(base + "/logs", mHelper.getLogPath());
        assertEquals(base + "/logs_1", mHelper.getLogPath(1));
        assertEquals(base + "/dbs", mHelper.getCacheDataBasePath());
        // A plain file is written at /up first. getFileBasePath still answers that path, and the
        // loop below finds a folder there, so the file has been replaced by a folder.
        assertEquals(0, writeFileBuffer(base + "/up", new byte[]{1}, 0, 1, false));
        assertEquals(base + "/up", mHelper.getFileBasePath("up"));
        for (String dir : new String[]{"/logs", "/logs_1", "/dbs", "/up"}) {
            assertTrue(dir, new File(base + dir).isDirectory());
        }

        String media = mHelper.getCacheMediaFileName(true, 1, "u7", "x", "jpg");
        String today = IMBaseHelper.getTodayString('\0');
        // Media names go under remote/<folder for type 1>/<yyyyMMdd>/, with a name made of digits
        // and dots plus the extension.
        assertTrue(media, media.matches(base + "/remote/" + IMConfig.IM_MEDIA_FILE_DIRECTORY_NAMES[1] + "/" + today + "/[0-9.]+\\.jpg"));
        // Two calls give distinct names. Types 0 and 9 answer null.
        assertNotEquals(media, mHelper.getCacheMediaFileName(true, 1, "u7", "x", "jpg"));
        assertNull(mHelper.getCacheMediaFileName(true, 0, "u7", "x", "jpg"));
        assertNull(mHelper.getCacheMediaFileName(true, 9, "u7", "x", "jpg"));
        assertEquals(0, writeFileBuffer(media, new byte[]{1}, 0, 1, false));
        // false leaves the media file in place; true removes it but keeps the remote folder.
        mHelper.removeCacheMediaFile(false);
        assertTrue(new File(media).exists());
        mHelper.removeCacheMediaFile(true);
        assertFalse(new File(media).exists());
        assertTrue(new File(base + "/remote").isDirectory());
    }

    @Test
    public void filesAreWrittenReadAndRemoved() {
        mHelper.setApplication(app());
        String dir = mHelper.getFileBasePath("files");
        String f = dir + "/a.bin";
        byte[] data = "hello world".getBytes();
        // Trace: bytes 6..10 ("world") are written fresh, then byte 0 ("h") is appended, giving
        // "worldh".
        assertEquals(0, writeFileBuffer(f, data, 6, 5, false));
        assertEquals(0, writeFileBuffer(f, data, 0, 1, true));
        assertEquals("worldh", new String(readFileBuffer(f, 100)));
        // Counts the open file descriptors, then reads 100 times. Growth of fewer than 50 shows
        // that readFileBuffer closes its files.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            readFileBuffer(f, 100);
        }
        assertTrue(new File("/proc/self/fd").list().length - openFiles < 50);
        // A write without append replaces the contents, so the file now holds the 5 bytes "hello".
        assertEquals(0, writeFileBuffer(f, data, 0, 5, false));
        assertArrayEquals("hello".getBytes(), readFileBuffer(f, 6));
        // The second argument is a size limit. 6 reads the 5-byte file; 4 is too small and gives
        // null, as does a folder.
        assertNull(readFileBuffer(f, 4));
        assertNull(readFileBuffer(dir, 100));
        // Error codes: -1 for an empty path, -2 for an empty buffer, -3 for offset 11 past the
        // 11-byte buffer, -4 for offset 6 plus length 6 exceeding it, and -10 for a missing parent
        // folder.
        assertEquals(-1, writeFileBuffer("", data, 0, 1, false));
        assertEquals(-2, writeFileBuffer(f, new byte[0], 0, 1, false));
        assertEquals(-3, writeFileBuffer(f, data, 11, 1, false));
        assertEquals(-4, writeFileBuffer(f, data, 6, 6, false));
        assertEquals(-10, writeFileBuffer(dir + "/no/b.bin", data, 0, 1, false));

        // removeFile refuses a folder with -2, counts a file that is already gone as success, and
        // answers -1 for null.
        assertEquals(-2, removeFile(dir));
        assertEquals(0, removeFile(f));
        assertFalse(new File(f).exists());
        assertEquals(0, removeFile(f));
        assertEquals(-1, removeFile(null));

        writeFileBuffer(dir + "/a.bin", data, 0, 1, false);
        new File(dir + "/sub/deep").mkdirs();
        writeFileBuffer(dir + "/sub/deep/c.bin", data, 0, 1, false);
        // false empties the folder, nested subfolders included, and keeps it; true also deletes
        // the folder.
        assertEquals(0, removeDirectory(dir, false));
        assertEquals(0, new File(dir).list().length);
        assertEquals(0, removeDirectory(dir, true));
        assertFalse(new File(dir).exists());
        assertEquals(-1, removeDirectory("", true));

        dir = mHelper.getFileBasePath("more");
        writeFileBuffer(dir + "/a.bin", data, 0, 1, false);
        new File(dir + "/sub").mkdirs();
        writeFileBuffer(dir + "/sub/c.bin", data, 0, 1, false);
        // deleteFile returns false for a folder. DeleteFolder accepts a plain file or a non-empty
        // folder, and returns false once nothing is left.
        assertFalse(mHelper.deleteFile(dir));
        assertTrue(mHelper.DeleteFolder(dir + "/a.bin"));
        assertTrue(mHelper.DeleteFolder(dir));
        assertFalse(new File(dir).exists());
        assertFalse(mHelper.DeleteFolder(dir));
    }

    @Test
    public void hashesAndDays() {
        // 0xCBF43926 is the standard CRC-32 check value for "123456789". The empty string gives 0.
        assertEquals(0xCBF43926, IMBaseHelper.getStringCRC32("123456789"));
        assertEquals(0, IMBaseHelper.getStringCRC32(""));
        assertEquals(SIGN_SHA1, IMBaseHelper.getSHA1("abc"));
        // getSHA1 of a String answers uppercase hex, and getSHA1 of bytes answers lowercase. An
        // empty string gives null.
        assertEquals(SIGN_SHA1.toLowerCase(), IMBaseHelper.getSHA1("abc".getBytes()));
        assertNull(IMBaseHelper.getSHA1(""));
        // byte2hex writes two lowercase digits per byte, with a leading zero where needed: 0 gives
        // 00, 15 gives 0f, -1 gives ff.
        assertEquals("000fa0ff", IMBaseHelper.byte2hex(new byte[]{0, 15, (byte) 0xa0, -1}));
        assertNull(IMBaseHelper.byte2hex(null));
        // The separator char goes between year, month and day; '\0' means no separator.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), IMBaseHelper.getTodayString('-'));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), IMBaseHelper.getTodayString('\0'));
    }
}
