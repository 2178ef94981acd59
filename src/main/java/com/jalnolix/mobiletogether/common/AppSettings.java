/*
 * Keeps the app's server list, each server's design entries and a few global UI preferences in one
 * SharedPreferences store, with side files for each design in a Server_<n>/Design_<m>/ folder
 * under the app files directory. A lazily created singleton loads everything in its constructor.
 * On first run it seeds a demo server, or a server built from the customized app's configuration.
 * Later runs rebuild every ServerConfig and its AvailableDesignInfo list from prefixed keys and
 * migrate older layouts. save() clears the store and rewrites every key from memory, so the
 * in-memory lists are what gets persisted. Control color schemes sit in separate preference files
 * behind a static cache.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.jalnolix.mobiletogether.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AppSettings {
    /**
     * Counts save(true) calls only; save(false) writes the same data but leaves this alone.
     * getSaveCount exposes it, so a caller can compare two readings to see whether a full save
     * happened in between.
     */
    private static int saveCount = 0;

    /**
     * Three states: -1 not checked yet, 0 absent, 1 present. The check runs at most once per
     * process, and only while isIntermediateBuildCached holds; until then hasDevServersFile keeps
     * answering false.
     */
    private static int devServersFileFound = -1;

    /**
     * The layout this code writes. Any other stored "SettingsVersion", including the default 0
     * when the key is missing, makes ServerConfig.load migrate, and load then overwrites the value
     * with this one.
     */
    final static int FIRST_VERSION = 1;

    private int settingsVersion = 0;

    private ArrayList<ServerConfig> servers = new ArrayList<>();
    /**
     * Must be an element of servers for save to write a usable "LastServer". indexOfServer gives
     * -1 otherwise, and on the next load no position matches -1, so this stays null.
     */
    private ServerConfig currentServer = null;

    /**
     * Stored under "MobileID". A random UUID is generated on first run only when the stored value
     * is empty, so an existing id survives.
     */
    private String mobileId = null;

    private int lastStartedAppVersion = 0;

    private int lastActiveTab = 0;
    private boolean showWorkflowsInListView = false;

    private boolean reloadWorkflowsOnStartup = true;

    private int theme = 0;

    private static final boolean DEBUG = false;

    /**
     * Returned by getScaledDensityPx while no application context exists; it is not cached, so a
     * later call can still compute the real size.
     */
    public static final int DEFAULT_DPI = 96;

    /**
     * -1 means not computed yet; once set from the display metrics it is reused for the life of
     * the process.
     */
    private static int cachedDensityPx = -1;

    private String appClassName = "";

    /**
     * One design entry of a server. Its metadata is persisted in preferences under
     * Server_<s>_File_<f>_ keys, where f is the current list position and is renumbered on every
     * save. Its files live in the Design_<index> folder, whose index stays stable across reorders.
     */
    public static class AvailableDesignInfo {
        /** Where the core keeps a customized app's deployed design content, once it has named it. */
        String contentPath;
        /**
         * Chunk buffer for readFile; each read step fills at most 8192 chars before they are
         * appended to the result.
         */
        private static final char[] readBuffer = new char[8192];

        public AvailableDesignInfo() {

        }

        public int getTestRuns() {
            return testRuns;
        }

        String name;

        String path;

        String description;

        boolean favorite;

        boolean dockerSolution = false;

        /**
         * The default 15 also appears in load and in save's putIntIfChanged; all three must agree,
         * or a non-default value could be dropped on save.
         */
        int timeout = 15;

        int theme = 0;

        /**
         * -1 means no standalone version. getFileIndicesWithStandVersion counts only values above
         * 0, and getStandVersionByPath also answers -1 for an unknown path.
         */
        int standVersion = -1;

        int testRuns = 0;

        /**
         * Null when the design has no input parameters; an empty array is also saved as nothing
         * and comes back as null.
         */
        String[] inputParameters = null;

        /**
         * Stable folder key: -1 until assignFileKey gives it the lowest free value. It must stay
         * unique within a server, because two entries with the same value would share one
         * Design_<index> folder.
         */
        private int index = -1;

        private Bitmap image;
        /**
         * Set before the first disk attempt, so a missing or undecodable image file is not read
         * again; setImage replaces the bitmap without touching this flag.
         */
        private boolean imageLoaded = false;

        /**
         * The display name is always derived from the path's last segment; nothing persists the
         * name itself.
         */
        private void updateName() {
            name = fileNameFromPath(path);
        }

        /**
         * Resets the design's persistent data but keeps its language. The XML file is deleted by
         * writing null. The settings JSON is then cut down to its "SolutionLanguage" key, e.g.
         * {"SolutionLanguage":"de","X":1} becomes {"SolutionLanguage":"de"}. If nothing is kept,
         * or the JSON does not parse, keptSettings stays null and the settings file is deleted.
         */
        private void normalizeSolutionLanguage(String serverDir) {
            setPersistentXml(serverDir, null);
            String persSettings = readPersistentSettings(serverDir);
            String keptSettings = null;
            if (null != persSettings  &&  persSettings.length() > 0) {
                try {
                    JSONObject parsedSettings = new JSONObject(persSettings);
                    String solutionLang = parsedSettings.optString("SolutionLanguage");
                    if (!solutionLang.isEmpty()) {
                        JSONObject settingsObj = new JSONObject();
                        settingsObj.put("SolutionLanguage", solutionLang);
                        keptSettings = settingsObj.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            setPersistentSettings(serverDir, keptSettings);
        }

        private String getDesignDir (String serverDir) {
            // serverDir must end with a separator, as getServerDir's result does; e.g.
            // ".../files/Server_2/" with index 3 gives ".../files/Server_2/Design_3/". Callers go
            // through assignFileKey first so that index is not -1.
            return serverDir + "Design_" + index + File.separator;
        }

        private String getImagePath (String serverDir) {
            return getDesignDir(serverDir) + "Image.png";
        }

        private String getPersistentSettingsPath (String serverDir) {
            return getDesignDir(serverDir) + "PersistentSettings.json";
        }

        private String getPersistentSettingsNoResetPath (String serverDir) {
            return getDesignDir(serverDir) + "PersistentSettingsNoReset.json";
        }

        private String getPersistentXmlPath (String serverDir) {
            return getDesignDir(serverDir) + "PersistentXML.json";
        }

        /**
         * True when either the PersistentXML or the PersistentSettings file has content.
         * File.length() is 0 for a missing file, so absent files count as no data. The NoReset
         * file is not checked.
         */
        private boolean hasPersistentData (String serverDir) {
            File file;
            for (String path : new String [] { getPersistentXmlPath(serverDir), getPersistentSettingsPath(serverDir) }) {
                file = new File (path);
                if (file.length() > 0)
                    return true;
            }
            return false;
        }

        /**
         * The bitmap is recycled before the folder goes, but the field still refers to it, so this
         * entry's image cannot be drawn afterwards.
         */
        private void deleteFiles (String serverDir) {
            if (image != null) {
                image.recycle();
            }
            File designDir = new File(getDesignDir(serverDir));
            MobileTogetherActivityBase.deleteRecursive(designDir);
        }

        public String getDescription() {
            return description;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public int getTheme() {
            return theme;
        }

        public boolean isFavorite() {
            return favorite;
        }

        /**
         * Disk mirrors memory: a bitmap is written as PNG, where the quality argument has no
         * effect, and a null bitmap deletes any stored image. Errors are printed and swallowed.
         */
        void saveImage(String serverDir) {
            try {
                String imagePath = getImagePath(serverDir);
                if (image != null) {
                    ensureDesignDir(serverDir);
                    FileOutputStream out = new FileOutputStream(imagePath);
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } else {
                    File file = new File (imagePath);
                    MobileTogetherActivityBase.deleteRecursive(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Accepts both '/' and '\\' and cuts at whichever comes last, e.g. "a/b\\c.mtd" gives
         * "c.mtd". A path with no separator comes back unchanged; null raises the assert and
         * yields "".
         */
        public static String fileNameFromPath(String path) {
            if (path != null) {
                final int slash = path.lastIndexOf('/');
                final int antiSlash = path.lastIndexOf('\\');
                final int sep = (slash > antiSlash) ? slash : antiSlash;
                if (sep != -1) {
                    path = path.substring(sep + 1);
                }
                return path;
            } else {
                MobileTogetherActivityBase.MobileTogetherAssertFailed("No design file path set!");
                return "";
            }
        }

        private String readPersistentXml(String serverDir) {
            String path = getPersistentXmlPath(serverDir);
            return readFile(path);
        }

        /**
         * Returns "" for a missing file or on any error, never null, so callers compare contents
         * against "". Decoding uses the platform default charset, as writeFile's writer does.
         */
        private String readFile(String path) {
            try {
                File file = new File(path);
                if (file.exists()) {
                    StringBuilder fileStr = new StringBuilder();
                    FileInputStream fis = new FileInputStream(path);
                    InputStreamReader reader = new InputStreamReader(fis);
                    int realRead = 0;
                    // read() returns -1 at end of stream, which ends the loop; a zero-length read
                    // just loops again.
                    while (realRead >= 0) {
                        realRead = reader.read(readBuffer, 0, readBuffer.length);
                        if (realRead > 0) {
                            fileStr.append(readBuffer, 0, realRead);
                        }
                    }
                    reader.close();
                    fis.close();
                    return fileStr.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        /**
         * Lazy, one attempt only: later calls return the cached bitmap, or null if the first
         * attempt found nothing.
         */
        Bitmap loadImage(String serverDir) {
            if (!imageLoaded) {
                imageLoaded = true;
                String imagePath = getImagePath(serverDir);
                if (new File(imagePath).exists()) {
                    image = BitmapFactory.decodeFile(imagePath);
                }
            }
            return image;
        }

        String readPersistentSettings(String serverDir) {
            return readFile(getPersistentSettingsPath(serverDir));
        }

        String readPersistentSettingsNoReset(String serverDir) {
            return readFile(getPersistentSettingsNoResetPath(serverDir));
        }

        /**
         * Each default here matches the one save uses when it omits a key, so an omitted value
         * comes back unchanged. name is rebuilt from path. With a batch, which ServerConfig.load
         * supplies only when migrating, any non-empty "PersSettings" string is queued to be
         * written to this design's settings file.
         */
        private void load(int serverIndex, int fileIndex, SharedPreferences appSettings, PendingSettingsBatch batchPendingSettings) {
            String filePrefix = "Server_" + serverIndex + "_File_" + fileIndex + "_";
            index = appSettings.getInt(filePrefix + "Idx", -1);
            path = appSettings.getString(filePrefix + "Path", "");
            description = appSettings.getString(filePrefix + "Description", "");
            favorite = appSettings.getBoolean(filePrefix + "Favorite", false);
            dockerSolution = appSettings.getBoolean(filePrefix + "IsDockerSolution", false);
            timeout = appSettings.getInt(filePrefix + "Timeout", 15);
            theme = appSettings.getInt(filePrefix + "Theme", 0);
            standVersion = appSettings.getInt(filePrefix + "StandVersion", -1);
            testRuns = appSettings.getInt(filePrefix + "TestRuns", 0);
            inputParameters = getStringArray(appSettings, filePrefix + "InputParameter");
            updateName();
            if (batchPendingSettings != null) {
                String pendingSettings = appSettings.getString(filePrefix + "PersSettings", null);
                if (pendingSettings != null && pendingSettings.length() > 0)
                    batchPendingSettings.pendingSettings.add(Pair.create(this, pendingSettings));
            }
        }

        private void setPersistentXml (String serverDir, String persistentXml) {
            writeFile(serverDir, getPersistentXmlPath(serverDir), persistentXml);
        }

        private void setPersistentSettingsNoReset (String serverDir, String persistentSettings) {
            writeFile(serverDir, getPersistentSettingsNoResetPath(serverDir), persistentSettings);
        }

        /**
         * Writes only non-default values. Because AppSettings.save clears the editor first, the
         * remove just means the key stays absent, and load's matching default restores the value.
         */
        private void putBooleanIfChanged(SharedPreferences.Editor appSettings, String key, boolean value, boolean defaultVal) {
            if (value != defaultVal)
                appSettings.putBoolean(key, value);
            else
                appSettings.remove(key);
        }

        private void putIntIfChanged(SharedPreferences.Editor appSettings, String key, int value, int defaultVal) {
            if (value != defaultVal)
                appSettings.putInt(key, value);
            else
                appSettings.remove(key);
        }

        /**
         * Layout: name_size holds the count and name_0 .. name_{n-1} hold the elements, e.g. two
         * parameters give InputParameter_size=2, InputParameter_0 and InputParameter_1. Null or
         * empty writes no keys.
         */
        private void putStringArray(SharedPreferences.Editor editor, String name, String[] arr) {

            if (null == arr || arr.length <= 0) {
                editor.remove(name + "_size");
                return;
            }

            editor.putInt(name + "_size", arr.length);

            for (int i = 0; i < arr.length; i++)
                editor.putString(name + "_" + i, arr[i]);
        }

        /**
         * A size of 0, including an absent key, yields null rather than an empty array; a missing
         * element key yields a null entry.
         */
        private String[] getStringArray(SharedPreferences appSettings, String name) {

            int size = appSettings.getInt(name + "_size", 0);

            if (size == 0)
                return null;

            String arr[] = new String[size];

            for (int i = 0; i < size; i++)
                arr[i] = appSettings.getString(name + "_" + i, null);

            return arr;
        }

        /**
         * Idx, Path and Description are always written; the other fields only when they differ
         * from their defaults. fileIndex is the list position, so keys are renumbered whenever the
         * list order changes, while Idx keeps the link to the design folder.
         */
        private void save(int serverIndex, int fileIndex, SharedPreferences.Editor appSettings) {
            String filePrefix = "Server_" + serverIndex + "_File_" + fileIndex + "_";
            appSettings.putInt(filePrefix + "Idx", index);
            appSettings.putString(filePrefix + "Path", path);
            appSettings.putString(filePrefix + "Description", description);
            putBooleanIfChanged(appSettings, filePrefix + "Favorite", favorite, false);
            putBooleanIfChanged(appSettings, filePrefix + "IsDockerSolution", dockerSolution, false);
            putIntIfChanged(appSettings, filePrefix + "Timeout", timeout, 15);
            putIntIfChanged(appSettings, filePrefix + "Theme", theme, 0);
            putIntIfChanged(appSettings, filePrefix + "StandVersion", standVersion, -1);
            putIntIfChanged(appSettings, filePrefix + "TestRuns", testRuns, 0);
            putStringArray(appSettings, filePrefix + "InputParameter", inputParameters);
        }


        /**
         * Null or empty bytes clear the image, and undecodable bytes also leave it null. When
         * changed is true the bitmap is scaled to a square of getScaledDensityPx, e.g. 130x130 at
         * scaled density 2.0.
         */
        private void setImageBytes(byte[] imageData, boolean changed) {
            if (null == imageData || imageData.length == 0) {
                image = null;
            } else {
                image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                if (changed && image != null) {
                    int width = AppSettings.getScaledDensityPx();
                    int height = AppSettings.getScaledDensityPx();
                    image = Bitmap.createScaledBitmap(image, width, height, true);
                }
            }
        }

        void setImage(byte[] imageData) {
            setImageBytes(imageData, true);
        }

        /**
         * mkdirs also creates the Server_<n> parent when it is missing.
         */
        private void ensureDesignDir(String serverDir) {
            File desginDir = new File (getDesignDir(serverDir));
            if (!desginDir.exists()) {
                desginDir.mkdirs();
            }
        }

        /**
         * Null or empty content deletes the file instead of writing an empty one, so readFile
         * gives "" in both cases and hasPersistentData sees no data. Non-empty content creates the
         * folder and overwrites the file. Errors are printed and swallowed.
         */
        void writeFile(String serverDir, String filePath, String content) {
            content = content != null ? content : "";
            try {
                if (content.length() == 0) {
                    File file = new File (filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    ensureDesignDir(serverDir);
                    FileOutputStream fos = new FileOutputStream(filePath);
                    OutputStreamWriter writer = new OutputStreamWriter(fos);
                    writer.write(content);
                    writer.close();
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void setPersistentSettings (String serverDir, String persistentSettings) {
            writeFile(serverDir, getPersistentSettingsPath(serverDir), persistentSettings);
        }
    }

    /**
     * Collects design/settings pairs while a server's designs load, so ServerConfig.load can write
     * them into settings files in one pass after the design loop.
     */
    static class PendingSettingsBatch
    {
        final ArrayList<Pair<AvailableDesignInfo, String>> pendingSettings = new ArrayList<>();

        PendingSettingsBatch() {

        }
    }

    /**
     * Header row in getDesignFilesByPaths results: only name is set, to the server's name, and
     * path stays null. It never goes into a server's designFiles.
     */
    public static class SolutionGroup extends AvailableDesignInfo {
        SolutionGroup(String name) {
            this.name = name;
        }
    }

    /**
     * Inner class so it can call AppSettings.this.save. index names the Server_<index> folder and
     * stays fixed, while the list position used in preference keys can change after a server is
     * removed.
     */
    public class ServerConfig {
        String name;
        String address;

        String serverId;

        String port;
        private int index = -1;

        String loginDisplayName;
        boolean useSsl = false;
        String username = "";
        String password = "";
        /**
         * Set only through setPassword and never persisted, so it is false after every load.
         */
        boolean passwordNeedsRefresh = false;
        boolean savePassword = true;

        String opaqueToken = "";

        String loginPrefix = "";
        String loginSuffix = "";

        int lastArchiveVersion = 0;

        int newerWorkflowCount = 0;
        boolean embedded = false;
        boolean shortcutCreated = false;
        /** Key of a cloud app's server; the generic app has none. */
        String cloudKey = "";
        boolean waitForUserInput = false;

        /**
         * Order matters for saving and display: insertFileSorted keeps a case-sensitive name
         * order, and sortFilesByName reorders case-insensitively.
         */
        private final ArrayList<AvailableDesignInfo> designFiles = new ArrayList<>();

        /**
         * Read only by flushPendingPort and never persisted.
         */
        private String pendingPort = null;
        private boolean needsLoginInfo = false;
        boolean pushTokenPending = false;

        /**
         * e.g. files dir ".../files/" and index 0 give ".../files/Server_0/". It must end with a
         * separator because getDesignDir appends to it directly.
         */
        private String getServerDir() {
            return getFilesDirPath() + "Server_" + index + File.separator;
        }

        /**
         * Fills the login fields only when the core reports exactly one provider; with zero or
         * several, the current values stay.
         */
        private void loadLoginProviderInfo() {
            MobileTogetherCoreAPI theMobileTogetherCoreAPI = MobileTogetherActivityBase.GetApiWithoutWorkflow();
            if (theMobileTogetherCoreAPI.getLoginProviderCount(false, null) == 1) {
                loginDisplayName = theMobileTogetherCoreAPI.GetLoginProviderDisplayName(0);
                loginPrefix = theMobileTogetherCoreAPI.GetLoginProviderNamePrefix(0);
                loginSuffix = theMobileTogetherCoreAPI.GetLoginProviderNameSuffix(0);
            }
        }

        /**
         * Every removeFile call deletes that entry's folder and shrinks the list, so element 0 is
         * always the next one; save is false, so persisting is left to the caller. The server
         * folder goes last.
         */
        public void deleteAllFiles() {
            while (designFiles.size() > 0) {
                removeFile(designFiles.get(0), false);
            }
            File serverDir = new File(getServerDir());
            MobileTogetherActivityBase.deleteRecursive(serverDir);
        }

        public String getAddress() {
            return address;
        }

        public int getLastArchiveVersion() {
            return lastArchiveVersion;
        }

        public boolean isNeedsLoginInfo() {
            return needsLoginInfo;
        }

        public int getNewerWorkflowCount() {
            return newerWorkflowCount;
        }

        public boolean isSavePassword() {
            return savePassword;
        }

        public void setUseSsl(boolean embedded) {
            this.useSsl = embedded;
        }

        public String getName() {
            return name;
        }

        public String getPassword() {
            return password;
        }

        public void setEmbedded(boolean embedded) {
            this.embedded = embedded;
        }

        public String getPort() {
            return port;
        }

        public String getOpaqueToken() {
            return opaqueToken;
        }

        public String getServerId() {
            return serverId;
        }

        public void setPort(String port) { this.port = port;}

        public void setName(String name) {
            this.name = name;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        /**
         * Null or empty ids are ignored. The return value is true only when the stored id really
         * changed, so the caller knows whether to save.
         */
        public boolean setServerIdIfChanged(String newServerId) {
            if ((newServerId != null) && !newServerId.isEmpty()  &&  !newServerId.equals(this.serverId)) {
                this.serverId = newServerId;
                return true;
            }
            return false;
        }

        public String getUsername() {
            return username;
        }

        public boolean isShortcutCreated() {
            return shortcutCreated;
        }

        public boolean isEmbedded() {
            return embedded;
        }

        public boolean isUseSsl() {
            return useSsl;
        }

        void resetAllDesignFiles() {
            for (AvailableDesignInfo file : designFiles) {
                resetDesignFile(file);
            }
        }
        /** The design's index, or -1 when the server has no design under that path. */
        int getDesignIndex(String path) {
            AvailableDesignInfo fn = findFileByPath(path);
            return fn != null ? fn.index : -1;
        }

        /**
         * An explicit contentPath wins; otherwise the default file in the design folder is used,
         * and getFileDirectory may first assign fn an index as a side effect.
         */
        String getFileContentPath(AvailableDesignInfo fn) {
            return fn.contentPath != null ? fn.contentPath : getFileDirectory(fn) + "DesignFileContent.xml";
        }

        void setFileContentPath(String path, String contentPath) {
            AvailableDesignInfo fn = findFile(path);
            if (fn != null)
                fn.contentPath = contentPath;
        }

        /**
         * After sorting, the next save renumbers every File_ key to match the new order.
         */
        void sortFilesByName() {
            Collections.sort(designFiles, new FileNameComparator());
        }

        /**
         * Built from the same index list as getStandaloneFileStandVersions, so the two arrays line
         * up element by element. Null when no design has a version above 0 or the server is
         * embedded.
         */
        String[] getStandaloneFileNames() {
            ArrayList<Integer> indices = getFileIndicesWithStandVersion();
            if (indices.size() != 0) {
                String[] names = new String[indices.size()];
                for (int i = 0; i < indices.size(); ++i) {
                    names[i] = designFiles.get(indices.get(i)).path;
                }
                return names;
            } else {
                return null;
            }
        }

        int[] getStandaloneFileStandVersions() {
            ArrayList<Integer> indices = getFileIndicesWithStandVersion();
            if (indices.size() != 0) {
                int versions[] = new int[indices.size()];
                for (int i = 0; i < indices.size(); ++i) {
                    versions[i] = designFiles.get(indices.get(i)).standVersion;
                }
                return versions;
            } else {
                return null;
            }
        }
        /**
         * Lowest non-negative index not in use, e.g. existing {0, 1, 3} gives 2; an unassigned -1
         * entry never blocks a value.
         */
        int nextFileIndex() {
            Set<Integer> indexSet = new HashSet<>(designFiles.size());

            for (AvailableDesignInfo f : designFiles) {
                indexSet.add(f.index);
            }
            int index = 0;
            while (indexSet.contains(index)) {
                index++;
            }
            return index;
        }
        String getFullLoginName() {
            if (loginPrefix != null && loginPrefix.length() > 0) {
                return loginPrefix + "/" + username + loginSuffix;
            } else {
                return username + loginSuffix;
            }
        }
        public boolean hasAnyPersistentFile() {
            for (AvailableDesignInfo de : designFiles) {
                if (hasPersistentFiles(de))
                    return true;
            }
            return false;
        }

        public void setLastArchiveVersion(int version) {
            lastArchiveVersion = version;
        }

        public void setPassword(String password, boolean pwNeedsRefresh) {
            this.password = password;
            this.passwordNeedsRefresh = pwNeedsRefresh;
        }
        public void setShortcutCreated(boolean created) {
            shortcutCreated = created;
        }
        public void setPushTokenPending(boolean pending) {
            pushTokenPending = pending;
        }

        public void setSavePassword(boolean savePassword) {
            this.savePassword = savePassword;
        }

        public void setUsername(String username) {
            this.username = username.trim();
        }

        /**
         * An unknown path yields "", the same as a design without settings.
         */
        public String getPersistentSettings(String path) {
            AvailableDesignInfo fn = findFile(path);
            return (fn != null) ? fn.readPersistentSettings(getServerDir()) : "";
        }

        public void setNewerWorkflowCount(int count) {
            newerWorkflowCount = count;
        }

        public void setLoginInfo(MobileTogetherServerSettingsActivityBase.LoginProviderInfo info) {
            loginDisplayName = info.displayName;
            loginPrefix = info.namePrefix;
            loginSuffix = info.nameSuffix;

        }

        public void setNeedsLoginInfo(boolean b) {
            needsLoginInfo = b;
        }
        /**
         * Exact, case-sensitive path match; returns the first entry found.
         */
        public AvailableDesignInfo findFileByPath (String fileNameOrPath) {
            for (AvailableDesignInfo f : designFiles) {
                if (f.path.equals(fileNameOrPath))
                    return f;
            }
            return null;
        }
        public String getFileNameForPath(String path) {
            AvailableDesignInfo def = findFile(path);
            return (def != null) ? def.name : "";
        }


        /**
         * First cuts the design's persistent data down to its language, then asks the core to
         * reset its state for the design folder; that second step is skipped while no core API is
         * available.
         */
        public void resetDesignFile(AvailableDesignInfo designFile) {
            designFile.normalizeSolutionLanguage(getServerDir());
            MobileTogetherCoreAPI api = MobileTogetherActivityBase.GetApiWithoutWorkflow();
            if (api != null)
                api.ResetPersistentXMLAlsoResetsStandaloneDesignFileContent(designFile.getDesignDir(getServerDir()));
        }

        /**
         * Returns list positions, valid only until designFiles changes. Always empty for embedded
         * servers.
         */
        private ArrayList<Integer>  getFileIndicesWithStandVersion() {
            ArrayList<Integer> indices = new ArrayList<>();
            if (!embedded) {
                for (int i = 0; i < designFiles.size(); ++i) {
                    int standVersion = designFiles.get(i).standVersion;
                    if (standVersion > 0) {
                        indices.add(i);
                    }
                }
            }
            return indices;
        }

        public void saveFileImage(AvailableDesignInfo fn) {
            if (fn != null)
                fn.saveImage(getServerDir());
        }
        public boolean hasPersistentFiles(AvailableDesignInfo fn) {
            return fn.hasPersistentData(getServerDir());
        }

        int getStandVersionByPath (String path) {
            for (AvailableDesignInfo fn : designFiles) {
                if (fn.path.equals(path))
                    return fn.standVersion;
            }
            return -1;
        }

        /**
         * With favoritesOnly false this returns the server's live list rather than a copy, so
         * changes by the caller change the server.
         */
        public ArrayList<AvailableDesignInfo> getFavoriteFiles(boolean favoritesOnly) {
            if (favoritesOnly) {
                ArrayList<AvailableDesignInfo> favorites = new ArrayList<>();
                for (AvailableDesignInfo fn : designFiles) {
                    if (fn.favorite) {
                        favorites.add(fn);
                    }
                }
                return favorites;
            } else {
                return designFiles;
            }
        }

        private boolean hasFavoriteFile() {
            for (AvailableDesignInfo fn : designFiles) {
                if (fn.favorite) {
                    return true;
                }
            }
            return false;
        }
        public int countFilesWithTestRuns() {
            int count = 0;
            for (AvailableDesignInfo fn : designFiles) {
                if (fn.getTestRuns() > 0) {
                    ++count;
                }
            }
            return count;
        }

        /**
         * Deletes both default-named content files and ignores any custom contentPath.
         */
        void deleteFileContent(AvailableDesignInfo fn) {
            MobileTogetherActivityBase.deleteRecursive(new File(fn.getDesignDir(getServerDir()) + "DesignFileContent.xml"));
            MobileTogetherActivityBase.deleteRecursive(new File(fn.getDesignDir(getServerDir()) + "DesignFileContentNotLocalized.xml"));
        }

        /**
         * Reuses the cached bitmap after the first load attempt; a null design gives null.
         */
        public Bitmap getFileImage(AvailableDesignInfo designInfo) {
            if (designInfo != null) {
                if (designInfo.imageLoaded) {
                    return designInfo.image;
                } else {
                    return designInfo.loadImage(getServerDir());
                }
            } else {
                return null;
            }
        }


        /**
         * idx is the list position at the last save and only selects the key prefix; the server's
         * own folder index comes from the Idx key. The password is read only when savePassword is
         * set. Designs load next, then provider info is looked up if no display name was stored.
         */
        private void load(int idx, int settingsVersion, SharedPreferences appSettings) {
            String serverPrefix = "Server_" + idx + "_";
            index = appSettings.getInt(serverPrefix + "Idx", -1);
            name = appSettings.getString(serverPrefix + "Name", "");
            address = appSettings.getString(serverPrefix + "Address", "");
            serverId = appSettings.getString(serverPrefix + "ServerID", "");
            port = appSettings.getString(serverPrefix + "Port", "");
            useSsl = appSettings.getBoolean(serverPrefix + "UseSSL", false);
            username = appSettings.getString(serverPrefix + "Username", "");
            lastArchiveVersion = appSettings.getInt(serverPrefix + "LastDesignFileListArchiveVersion", 0);
            newerWorkflowCount = appSettings.getInt(serverPrefix + "NewerWorkflows", 0);
            embedded = appSettings.getBoolean(serverPrefix + "EmbeddedServer", false);
            shortcutCreated = appSettings.getBoolean(serverPrefix + "ShortcutCreated", false);
            savePassword = appSettings.getBoolean(serverPrefix + "SavePassword", true);
            opaqueToken = appSettings.getString(serverPrefix + "RecordsManagerOpaqueToken", "");
            loginDisplayName = appSettings.getString(serverPrefix + "LoginDisplayName", "");
            loginPrefix = appSettings.getString(serverPrefix + "LoginPrefix", "");
            loginSuffix = appSettings.getString(serverPrefix + "LoginSuffix", "");
            // Not persisted: every load starts with login info treated as not needed.
            needsLoginInfo = false;
            pushTokenPending = appSettings.getBoolean(serverPrefix + "MustSendPushNotificationToken", false);

            // Read through EncryptDecrypt with false, while save writes it with true.
            if (savePassword)
                password = MobileTogetherCoreAPI.EncryptDecrypt(appSettings.getString(serverPrefix + "Password", ""), false);

            // older settings versions kept persistent settings in the preferences; collect them for migration
            PendingSettingsBatch all = null;
            if (settingsVersion != FIRST_VERSION)
                all = new PendingSettingsBatch();

            int designFileCount = appSettings.getInt(serverPrefix + "FileCount", 0);
            for (int i = 0; i < designFileCount; ++i) {
                AvailableDesignInfo fd = new AvailableDesignInfo();
                fd.load(idx, i, appSettings, all);
                designFiles.add(fd);
            }
            // An empty display name triggers a provider lookup, which fills the fields only when
            // exactly one provider exists.
            if (loginDisplayName.length() == 0)
                loadLoginProviderInfo();

            if (null != all) {
                // Writes each queued settings string into its design's PersistentSettings file;
                // indexes are already loaded at this point, so getDesignDir resolves the right
                // folder.
                for (int i = 0; i < all.pendingSettings.size(); i++) {

                    Pair<AvailableDesignInfo, String> p = all.pendingSettings.get(i);

                    p.first.setPersistentSettings(getServerDir(), p.second);
                }

                // rename legacy ".xml" files to their ".json" names
                for (AvailableDesignInfo de : designFiles) {
                    String serverDir = getServerDir();
                    String oldFile = de.getPersistentXmlPath(serverDir);
                    // Swaps the extension, e.g. ".../Design_0/PersistentXML.json" becomes
                    // ".../Design_0/PersistentXML.xml". The rename happens only when the .json
                    // file is absent, so existing data is never overwritten; a failed rename is
                    // ignored.
                    String oldName = oldFile.substring(0, oldFile.lastIndexOf('.')) + ".xml";
                    File file = new File(oldName);
                    File newFile = new File(oldFile);
                    if (file.exists() && ! newFile.exists())
                        file.renameTo(newFile);

                    oldFile = de.getPersistentSettingsNoResetPath(serverDir);
                    oldName = oldFile.substring(0, oldFile.lastIndexOf('.')) + ".xml";
                    File noResetFile = new File(oldName);
                    File newNoResetFile = new File(oldFile);
                    if (noResetFile.exists() && ! newNoResetFile.exists())
                        noResetFile.renameTo(newNoResetFile);
                }
            }
        }
        /**
         * Only a negative index is replaced, so keys already given never change and existing
         * folders stay linked.
         */
        void assignFileKey(AvailableDesignInfo fn) {
            if (fn != null  &&  fn.index < 0) {
                fn.index = nextFileIndex();
            }
        }
        public AvailableDesignInfo findFile(String path) {
            return findFileIn(path, designFiles);
        }

        /**
         * -1 for customized apps or when no design has a version; otherwise the highest
         * standVersion on this server.
         */
        int getMaxStandVersion() {
            int maxVersion = -1;
            if (!MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                for (AvailableDesignInfo fn : designFiles) {
                    if (fn.standVersion > maxVersion) {
                        maxVersion = fn.standVersion;
                    }
                }
            }
            return maxVersion;
        }

        /**
         * Null counts as "", so clearing data that is already empty writes nothing. Returns true
         * only when the content differed and was written; false for an unknown path or unchanged
         * content.
         */
        boolean setPersistentXml(String path, String persistentXml) {
            AvailableDesignInfo solutionFileName = findFile(path);
            if (null != solutionFileName)
            {
                String existingXml = solutionFileName.readPersistentXml(getServerDir());

                persistentXml = persistentXml != null ? persistentXml : "";
                if (!existingXml.equals(persistentXml))
                {
                    solutionFileName.setPersistentXml(getServerDir(), persistentXml);
                    return true;
                }
            }
            return false;
        }
        public String getPersistentXml(String solutionName)
        {
            AvailableDesignInfo solutionFileName = findFile(solutionName);
            if (null != solutionFileName)
                return solutionFileName.readPersistentSettingsNoReset(getServerDir());
            return "";
        }

        /**
         * Assigns a key first, so the folder name never contains -1; a null design yields null.
         */
        public String getFileDirectory(AvailableDesignInfo fn) {
            assignFileKey(fn);
            return (fn != null) ? fn.getDesignDir(getServerDir()) : null;
        }
        /**
         * Server keys are written whatever their values, unlike design keys. Because
         * AppSettings.save clears the store first, turning savePassword off drops any stored
         * password at the next save.
         */
        private void save(int idx, SharedPreferences.Editor appSettings) {
            String serverPrefix = "Server_" + idx + "_";
            appSettings.putInt(serverPrefix + "Idx", index);
            appSettings.putString(serverPrefix + "Name", name);
            appSettings.putString(serverPrefix + "Address", address);
            appSettings.putString(serverPrefix + "ServerID", serverId);
            appSettings.putString(serverPrefix + "Port", port);
            appSettings.putBoolean(serverPrefix + "UseSSL", useSsl);
            appSettings.putString(serverPrefix + "Username", username);
            appSettings.putInt(serverPrefix + "LastDesignFileListArchiveVersion", lastArchiveVersion);
            appSettings.putInt(serverPrefix + "NewerWorkflows", newerWorkflowCount);
            appSettings.putBoolean(serverPrefix + "EmbeddedServer", embedded);
            appSettings.putBoolean(serverPrefix + "ShortcutCreated", shortcutCreated);
            appSettings.putBoolean(serverPrefix + "SavePassword", savePassword);
            appSettings.putString(serverPrefix + "RecordsManagerOpaqueToken", opaqueToken);
            appSettings.putString(serverPrefix + "LoginDisplayName", loginDisplayName);
            appSettings.putString(serverPrefix + "LoginPrefix", loginPrefix);
            appSettings.putString(serverPrefix + "LoginSuffix", loginSuffix);
            appSettings.putBoolean(serverPrefix + "MustSendPushNotificationToken", pushTokenPending);
            if (savePassword) {
                String strPassword = MobileTogetherCoreAPI.EncryptDecrypt(password, true);
                appSettings.putString(serverPrefix + "Password", strPassword);
            }

            // FileCount tells load how many File_<i> prefixes to read, so it must match the
            // designs written right after it.
            appSettings.putInt(serverPrefix + "FileCount", designFiles.size());
            for (int i = 0; i < designFiles.size(); ++i) {
                designFiles.get(i).save(idx, i, appSettings);
            }
        }

        /**
         * Does nothing while no port is pending. With save true it drops the pending value and
         * saves everything; with false it puts the pending port into port and turns SSL on, in
         * memory only.
         */
        void flushPendingPort(boolean save) {
            if (pendingPort != null) {
                if (save) {
                    pendingPort = null;
                    AppSettings.this.save(true);
                } else {
                    port = pendingPort;
                    useSsl = true;
                }
            }
        }
        /**
         * Exact path comparison; the first match is returned, or null.
         */
        AvailableDesignInfo findFileIn(String path, ArrayList<AvailableDesignInfo> list) {
            for (AvailableDesignInfo dsf : list) {
                if (dsf.path.equals(path)) {
                    return dsf;
                }
            }
            return null;
        }
        /**
         * Updates name first, then inserts before the first entry whose name sorts after it
         * (case-sensitive), so an equal name lands after the existing ones; e.g. "b" into
         * ["a","c"] goes to position 1.
         */
        private void insertFileSorted(AvailableDesignInfo fn) {
            if (fn != null) {
                fn.updateName();
                for (int i = 0; i < designFiles.size(); i++) {
                    if (fn.name.compareTo(designFiles.get(i).name) < 0) {
                        designFiles.add(i, fn);
                        return;
                    }
                }
                designFiles.add(fn);
            }
        }

        /**
         * Case-insensitive, unlike insertFileSorted, so an upper-case name can change position
         * after a sort.
         */
        class FileNameComparator implements Comparator<AvailableDesignInfo> {
            @Override
            public int compare(AvailableDesignInfo a, AvailableDesignInfo b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        }
        /**
         * The key is assigned before insertion, while fn is not yet in the list that nextFileIndex
         * scans. Nothing is saved here.
         */
        AvailableDesignInfo createFile(String path) {
            AvailableDesignInfo fn = new AvailableDesignInfo();
            fn.path = path;
            assignFileKey(fn);
            insertFileSorted(fn);
            return fn;
        }

        /**
         * The design's folder is deleted even when save is false; with save true the whole store
         * is rewritten, which renumbers the remaining File_ keys.
         */
        public void removeFile(AvailableDesignInfo fn, boolean save) {
            if (fn != null) {
                fn.deleteFiles(getServerDir());
                designFiles.remove(fn);
                if (save) {
                    AppSettings.this.save(true);
                }
            }
        }

        /**
         * Matches on path, not name. i does not advance after a removal because the list shifts
         * left; with save true every removal triggers its own full save.
         */
        public void removeFilesNamed(String oldName, boolean save) {
            if (null != oldName) {
                int i = 0;
                while (i < designFiles.size()) {
                    if (designFiles.get(i).path.equals(oldName))
                        removeFile(designFiles.get(i), save);
                    else
                        ++i;
                }
            }
        }

        /**
         * Same change detection as setPersistentXml, applied to the NoReset settings file.
         */
        boolean setPersistentSettingsNoReset(String path, String persistentSettingsNoReset) {
            AvailableDesignInfo solutionFileName = findFile(path);
            if (null != solutionFileName) {
                String existingSettings = solutionFileName.readPersistentSettingsNoReset(getServerDir());
                persistentSettingsNoReset = persistentSettingsNoReset != null ? persistentSettingsNoReset : "";
                if (! existingSettings.equals(persistentSettingsNoReset)) {
                    solutionFileName.setPersistentSettingsNoReset(getServerDir(), persistentSettingsNoReset);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A file in the public Downloads folder; readDevServersXml parses it as XML whatever its
     * extension.
     */
    private static String getDevServersFilePath() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
        ).getAbsolutePath() + File.separator + "JalnolixDevServers.xml.jpg";
    }

    /**
     * Ends with a separator so server folders can be appended directly; it needs the static
     * application context to be set.
     */
    static String getFilesDirPath() {
        return MobileTogetherActivityBase.s_m_oApplicationContext.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * A singleton.
     */

    private static AppSettings instance = null;

    /**
     * One slot for each color scheme index, so index must be 0..2. A null slot means not loaded or
     * not available.
     */
    static private final int[][] colorCache = {null, null, null};
    /**
     * Synchronized so only one instance is built. The constructor loads immediately; if no context
     * is found, load returns early and this empty instance is still kept.
     */
    static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }
    /**
     * Rounds 65 scaled pixels to the nearest int, e.g. scaledDensity 2.625 gives (int)(170.625 +
     * 0.5) = 171. Without a context it returns DEFAULT_DPI and caches nothing.
     */
    static int getScaledDensityPx() {
        if (cachedDensityPx == -1) {
            if (MobileTogetherActivityBase.s_m_oApplicationContext == null) {
                return DEFAULT_DPI;
            } else {
                float scaleFactor = MobileTogetherActivityBase.s_m_oApplicationContext.getResources().getDisplayMetrics().scaledDensity;
                cachedDensityPx = (int) (scaleFactor * 65.0f + .5f);
            }
        }
        return cachedDensityPx;
    }
    static boolean isInstanceCreated() {
        return instance != null;
    }

    private AppSettings() {
        load();
    }

    /**
     * Borrows an application context from a running activity when the static one is unset, and
     * clears it again at the end so this call leaves no context behind. With no source at all it
     * returns, leaving servers as already initialized.
     */
    private void load() {

        boolean clearContext = false;

        if (MobileTogetherActivityBase.s_m_oApplicationContext == null) {
            if (MobileTogetherWorkingActivity.getInstance() != null) {
                Log.w("MobileTogetherSettings", "use application context from working activity");
                MobileTogetherActivityBase.s_m_oApplicationContext = MobileTogetherWorkingActivity.getInstance().getApplicationContext();
                clearContext = true;
            } else if (MobileTogetherSplashScreenActivity.getInstance() != null) {
                Log.w("MobileTogetherSettings", "use application context from splashscreen activity");
                MobileTogetherActivityBase.s_m_oApplicationContext = MobileTogetherSplashScreenActivity.getInstance().getApplicationContext();
                clearContext = true;
            } else {
                Log.e("MobileTogetherSettings", "no application context");
                return;
            }
        }

        servers = new ArrayList<>();
        boolean changed = false;
        SharedPreferences appSettings = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
        // -1 means the store has never been saved, which selects the first-run branch below.
        int serverCount = appSettings.getInt("ServerCount", -1);
        mobileId = appSettings.getString("MobileID", "");
        settingsVersion = appSettings.getInt("SettingsVersion", 0);
        lastStartedAppVersion = appSettings.getInt("LastStartedAppVersion", 0);
        lastActiveTab = appSettings.getInt("LastActiveDesignFileTab", 0);
        showWorkflowsInListView = appSettings.getBoolean("ShowWorkflowsInListView", false);
        reloadWorkflowsOnStartup = appSettings.getBoolean("ReloadWorkflowsOnStartup", true);
        theme = appSettings.getInt("Theme",0);
        appClassName = appSettings.getString("AppClassName", "");
        if (serverCount == -1) {
            // First time
            if (MobileTogetherAppBase.GetInstance().IsAppCustomized() && MobileTogetherAppBase.GetInstance().IsCloudApp()) {
                if (mobileId.length() == 0) {
                    mobileId = UUID.randomUUID().toString();
                }
                save(true);
                if (clearContext)
                    MobileTogetherActivityBase.s_m_oApplicationContext = null;
                return;
            } else {
                // Seeds one server: demo values from resources for the generic app, or for a
                // customized app the app configuration plus a single design at the deployment
                // path.
                ServerConfig serverConfig = new ServerConfig();
                serverConfig.index = nextServerIndex();
                if (!MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                    serverConfig.name = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_DemoServer_Name);
                    serverConfig.address = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_DemoServer_Address);
                    serverConfig.port = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_DemoServer_Port);
                    serverConfig.useSsl = false;
                    serverConfig.username = "";
                    serverConfig.loadLoginProviderInfo();
                } else {
                    String filePath = MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath();
                    AvailableDesignInfo dsf = serverConfig.createFile(filePath);
                    applyAppConfigToServer(serverConfig, dsf);
                    serverConfig.username = "";
                    serverConfig.password = "";
                    MobileTogetherCoreAPI theMobileTogetherCoreAPI = MobileTogetherActivityBase.GetApiWithoutWorkflow();
                    int nLoginProviders = theMobileTogetherCoreAPI.getLoginProviderCount(false, null);
                    // With no provider the login fields are blanked and the gap is logged; with
                    // several, the first provider is used.
                    if (nLoginProviders < 1) {
                        MobileTogetherActivityBase.LogE("MobileTogetherSettings", "No login provider available");
                        serverConfig.loginDisplayName = "";
                        serverConfig.loginPrefix = "";
                        serverConfig.loginSuffix = "";
                    } else {
                        serverConfig.loginDisplayName = theMobileTogetherCoreAPI.GetLoginProviderDisplayName(0);
                        serverConfig.loginPrefix = theMobileTogetherCoreAPI.GetLoginProviderNamePrefix(0);
                        serverConfig.loginSuffix = theMobileTogetherCoreAPI.GetLoginProviderNameSuffix(0);
                    }
                }

                servers.add(serverConfig);
                currentServer = serverConfig;
                if (mobileId.length() == 0) {
                    mobileId = UUID.randomUUID().toString();
                }
                changed = true;
            }
        } else {
            int currentServerIndex = appSettings.getInt("LastServer", 0);

            // Each server loads from its list position i; the position stored as "LastServer"
            // becomes the current server.
            for (int i = 0; i < serverCount; ++i) {
                ServerConfig serverConfig = new ServerConfig();
                serverConfig.load(i, settingsVersion, appSettings);
                servers.add(serverConfig);
                if (currentServerIndex == i) {
                    currentServer = serverConfig;
                }
            }

            // Once the servers have been read with the old layout, the version is raised and saved
            // so migration does not run again.
            if (settingsVersion != FIRST_VERSION) {
                settingsVersion = FIRST_VERSION;
                changed = true;
            }

            // For a customized, non-cloud app, the first server and its first design are compared
            // with the app configuration; any difference re-applies the configuration and forces a
            // save. The port is compared as text, e.g. 8085 becomes "8085".
            if (MobileTogetherAppBase.HasInstance()  &&  MobileTogetherAppBase.GetInstance().IsAppCustomized() && !servers.isEmpty() && !servers.get(0).designFiles.isEmpty() && !MobileTogetherAppBase.GetInstance().IsCloudApp()) {
                ServerConfig serverConfig = servers.get(0);
                AvailableDesignInfo dsf = serverConfig.designFiles.get(0);

                MobileTogetherAppBase mobileTogetherAppBase = MobileTogetherAppBase.GetInstance();
                if (!serverConfig.address.equals(mobileTogetherAppBase.GetServerAddress()) || !serverConfig.port.equals(Integer.toString(mobileTogetherAppBase.GetServerPort())) || serverConfig.useSsl != mobileTogetherAppBase.GetServerUsesSsl() || serverConfig.embedded != mobileTogetherAppBase.IsTrialRunOnClient() || dsf.timeout != mobileTogetherAppBase.GetClientTimeout() || !dsf.path.equals(mobileTogetherAppBase.GetWorkflowDeploymentPath())) {
                    syncFirstServerWithAppConfig();
                    changed = true;
                }

            }

        }
        if (changed) {
            save(true);
        }

        if (clearContext) {
            MobileTogetherActivityBase.s_m_oApplicationContext = null;
        }
    }

    /**
     * Logs every preference as "key=value", sorted, with null values shown as "***", then lists
     * every file under the app files folder.
     */
    private void logSettings() {
        SharedPreferences appSettings = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);

        ArrayList<String> linesList = new ArrayList<>();

        for (Map.Entry<String, ?> entry : appSettings.getAll().entrySet()) {
            if (entry.getKey() != null) {
                if (entry.getValue() != null) {
                    linesList.add(entry.getKey() + "=" + entry.getValue().toString());
                } else {
                    linesList.add(entry.getKey() + "=***");
                }
            }
        }

        String[] lines = new String[linesList.size()];
        linesList.toArray(lines);
        Arrays.sort(lines);
        for (String line : lines) {
            MobileTogetherActivityBase.LogI("Settings", line);
        }
        logFilesRecursive(new File(getFilesDirPath()));
    }

    static void setInstance(AppSettings instance) {
        AppSettings.instance = instance;
    }

    /**
     * Reads the store directly rather than the singleton; true only when at least one server has
     * been saved.
     */
    public static boolean hasSavedServers() {
        SharedPreferences appSettings = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
        return appSettings.getInt("ServerCount", -1) > 0;
    }

    /**
     * Formats the modification time of the package's classes.dex entry with the default
     * DateFormat; a missing entry gives time 0, and any error gives "".
     */
    static String getBuildTimestamp() {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = MobileTogetherActivityBase.s_m_oApplicationContext.getPackageManager().getApplicationInfo(MobileTogetherActivityBase.s_m_oApplicationContext.getPackageName(), 0);

            ZipFile zf = new ZipFile(applicationInfo.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze != null ? ze.getTime() : 0;
            String s = DateFormat.getInstance().format(new Date(time));
            zf.close();
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getSaveCount() {
        return saveCount;
    }

    /**
     * Capitalizes only the first letter of the manufacturer, e.g. "maker" and "Model1" give "Maker
     * Model1".
     */
    static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        int mnLen;
        if (manufacturer != null && (mnLen = manufacturer.length()) > 0) {
            manufacturer = manufacturer.substring(0, 1).toUpperCase() + (mnLen > 1 ? manufacturer.substring(1) : "");
        }
        return manufacturer + " " + Build.MODEL;
    }

    static String getAndroidVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Drops the singleton without saving, so the next getInstance reloads from preferences and
     * unsaved changes are not carried over.
     */
    public static void reinitializeApp () {

        MobileTogetherActivityBase.LogI("1", "GET SETTINGS ReinitializeApp");
        instance = null;
    }
    /**
     * Checks the file system only on the first call after isIntermediateBuildCached becomes true;
     * after that it answers from the cached flag.
     */
    public static boolean hasDevServersFile() {
        if (MobileTogetherCoreAPI.isIntermediateBuildCached() && devServersFileFound == -1) {
            String file = getDevServersFilePath();
            devServersFileFound = new File(file).exists() ?
                    1 : 0;
        }
        return devServersFileFound == 1;
    }

    /**
     * Lowest non-negative index no server uses, e.g. {0, 2} gives 1; it always ends because the
     * list is finite.
     */
    int nextServerIndex() {
        for (int i = 0;; ++i) {
            boolean found = false;
            for (ServerConfig sc : servers) {
                if (sc.index == i) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return i;
            }
        }
    }
    /**
     * Does nothing unless the first server has at least one design; only that first design is
     * updated.
     */
    void syncFirstServerWithAppConfig() {
        if (!servers.isEmpty() && !servers.get(0).designFiles.isEmpty()) {
            ServerConfig serverConfig = servers.get(0);
            AvailableDesignInfo dsf = serverConfig.designFiles.get(0);
            applyAppConfigToServer(serverConfig, dsf);
        }
    }
    /**
     * Null or empty ids never match, so servers whose id was never set cannot be found this way.
     */
    public ServerConfig findServerById(String serverId) {
        if (serverId != null && !serverId.isEmpty()) {
            for (int i = 0, nServers = servers.size(); i < nServers; i++) {
                ServerConfig f = servers.get(i);
                if (serverId.equals(f.serverId))
                    return f;
            }
        }
        return null;
    }
    /** Modified settings are saved at once. */
    void setModified(boolean modified) {
        // save(false) writes everything but leaves saveCount unchanged; false does nothing.
        if (modified)
            save(false);
    }

    public void save(boolean forgetFiles) {
        SharedPreferences appSettings = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appSettings.edit();

        int savedServerIdx = appSettings.getInt("CurrentServerIndexForOverview", 0); // kept across the clear below

        // Clearing removes keys of servers and designs that no longer exist, so stale Server_<n>_
        // prefixes cannot come back on load.
        editor.clear();

        editor.putInt("CurrentServerIndexForOverview", savedServerIdx); // restore

        editor.putInt("ServerCount", servers.size());
        // -1 when there is no current server; load then finds no match and starts with none.
        editor.putInt("LastServer", indexOfServer(currentServer));
        editor.putString("MobileID", mobileId);
        editor.putInt("SettingsVersion", settingsVersion);
        editor.putInt("LastStartedAppVersion", lastStartedAppVersion);
        editor.putInt("LastActiveDesignFileTab", lastActiveTab);
        editor.putBoolean("ShowWorkflowsInListView", showWorkflowsInListView);
        editor.putBoolean("ReloadWorkflowsOnStartup", reloadWorkflowsOnStartup);
        editor.putInt("Theme", theme);
        editor.putString("AppClassName", appClassName);

        for (int i = 0; i < servers.size(); ++i) {
            servers.get(i).save(i, editor);
        }
        // commit writes synchronously; its success result is not checked.
        editor.commit();

        if (forgetFiles) {
            ++saveCount;
        }
    }
    /**
     * e.g. two servers and "All" give [name0, name1, "All"]; null appends nothing.
     */
    public String[] getServerNamesAppended(String appendServerName) {
        String shutdownAllServersName[] = new String[servers.size() + (appendServerName == null ? 0 : 1)];
        for (int i = 0; i < servers.size(); ++i) {
            shutdownAllServersName[i] = servers.get(i).name;
        }
        if (appendServerName != null) {
            shutdownAllServersName[servers.size()] = appendServerName;
        }
        return shutdownAllServersName;
    }

    public int getTheme() {
        return theme;
    }

    public ServerConfig getCurrentServer() {
        return currentServer;
    }

    public boolean hasFavoriteInCurrentServer() {
        ServerConfig serverConfig = getCurrentServer();
        return serverConfig != null && serverConfig.hasFavoriteFile();
    }


    public int getCurrentServerIndex() {
        return indexOfServer(currentServer);
    }

    public int getLastActiveTab() {
        return lastActiveTab;
    }

    public int getLastStartedAppVersion() {
        return lastStartedAppVersion;
    }

    String getMobileId() {
        return mobileId;
    }

    public boolean isReloadWorkflowsOnStartup() {
        return reloadWorkflowsOnStartup;
    }

    public int getServerCount() {
        return servers.size();
    }

    public ArrayList<Pair<String, String>> getServerAddressPairs() {
        ArrayList<Pair<String, String>> serverAddressPairs = new ArrayList<>(servers.size());
        for (int i = 0; i < servers.size(); i++) {
            serverAddressPairs.add(Pair.create(servers.get(i).name, servers.get(i).address));
        }
        return serverAddressPairs;
    }

    /**
     * Keeps, in list order, the servers for which the core reports no running solution.
     */
    public String[] getServerNamesNotRunning() {
        ArrayList<String> allServersName = new ArrayList<>();
        for (ServerConfig sc : servers) {
            if (!MobileTogetherCoreAPI.HasRunningSolution(sc.name)) {
                allServersName.add(sc.name);
            }
        }
        String runningServerNames[] = new String[allServersName.size()];
        for (int i = 0; i < allServersName.size(); ++i) {
            runningServerNames[i] = allServersName.get(i);
        }
        return runningServerNames;
    }

    public boolean isShowWorkflowsInListView() {
        return showWorkflowsInListView;
    }

    /**
     * Reads a key that save keeps across its clear, so it outlives full saves.
     */
    public int getSavedCurrentServerIndex() {
        SharedPreferences appSettings = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
        return appSettings.getInt("CurrentServerIndexForOverview", 0);
    }

    public void saveCurrentServerIndex() {
        SharedPreferences appSettings = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appSettings.edit();

        // Stores the singleton's current position, or -1 when there is none.
        editor.putInt("CurrentServerIndexForOverview", AppSettings.getInstance().getCurrentServerIndex());
        editor.commit();
    }


    /**
     * Copies the list into a new array; the ServerConfig objects themselves are shared.
     */
    public ServerConfig[] getServers() {
        ServerConfig scArray[] = new ServerConfig[servers.size()];
        for (int i = 0; i < servers.size(); ++i) {
            scArray[i] = servers.get(i);
        }
        return scArray;
    }
    /**
     * Matches by name: a new server gets the next free index and is appended, while an existing
     * one is updated in place. A non-empty password goes through EncryptDecrypt with false, as
     * load does for stored passwords. Nothing is saved here.
     */
    private void upsertServer(String name, String address, String port, String username, boolean useSsl, String password) {
        ServerConfig serverConfig = findServerByName(name);
        boolean isNew = false;
        if (serverConfig == null) {
            serverConfig = new ServerConfig();
            serverConfig.index = nextServerIndex();
            isNew = true;
        }

        String originalPassword;
        if (password == null || password.isEmpty()) {
            originalPassword = username;
        } else {
            originalPassword = MobileTogetherCoreAPI.EncryptDecrypt(password,false);
        }

        serverConfig.name = name;
        serverConfig.address = address;
        serverConfig.port = port;
        serverConfig.useSsl = useSsl;
        serverConfig.username = username;
        serverConfig.password = originalPassword;
        serverConfig.loadLoginProviderInfo();
        if (isNew) {
            servers.add(serverConfig);
        }
    }
    void setAppClassName(String className) {
        appClassName = className;
    }

    public void importDevServers(MobileTogetherActivity activity) {
        readDevServersXml(activity);
    }
    /**
     * Compares with equals, which ServerConfig does not override, so this is an identity search;
     * null or a foreign object gives -1.
     */
    int indexOfServer(ServerConfig serverConfig) {
        if (serverConfig != null) {
            for (int i = 0; i < servers.size(); ++i) {
                if (serverConfig.equals(servers.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }
    /**
     * Exact address match; the first server in list order wins.
     */
    public ServerConfig findServerByAddress(String address) {
        if (address != null) {
            int serverSize = servers.size();
            for (int i = 0; i < serverSize; i++) {
                ServerConfig f = servers.get(i);
                if (f.address.equals(address))
                    return f;
            }
        }
        return null;
    }

    public void setLastStartedAppVersion(int value) {
        lastStartedAppVersion = value;
    }

    String getAppClassName() {
        return appClassName;
    }

    /**
     * Returns the first design flagged as docker solution on any server whose address differs from
     * the app's configured address; null when the app gives no address or path.
     */
    Pair<ServerConfig, AvailableDesignInfo> findDockerSolution() {
        String address = MobileTogetherAppBase.GetInstance().GetServerAddress();
        String path = MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath();
        if (address != null && path != null) {
            for (ServerConfig serverConfig : servers) {
                if (!address.equals(serverConfig.getAddress())) {
                    for (AvailableDesignInfo dsf : serverConfig.designFiles) {
                        if (dsf.dockerSolution) {
                            return Pair.create(serverConfig, dsf);
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * A server with a matching address but without that path is skipped, and the search goes on
     * with later servers.
     */
    public Pair<ServerConfig, AvailableDesignInfo> findServerFile(String serverAddress, String filePath) {
        if (null != serverAddress  &&  null != filePath) {
            for (int i = 0, nServers = servers.size(); i < nServers; i++) {
                ServerConfig sc = servers.get(i);
                if (sc.address.equals(serverAddress)) {
                    AvailableDesignInfo dsf = sc.findFile(filePath);
                    if (dsf != null)
                        return Pair.create(sc, dsf);
                }
            }
        }
        return null;
    }
    /**
     * Overwrites the server's connection data from the app configuration and fixes its name to
     * "Server". Credentials are cleared only for always-anonymous access. The design takes the
     * app's path, timeout and theme, and its cached content files are deleted so none remain from
     * the old path.
     */
    void applyAppConfigToServer(ServerConfig serverConfig, AvailableDesignInfo dsf) {
        MobileTogetherAppBase mobileTogetherAppBase = MobileTogetherAppBase.GetInstance();
        serverConfig.name = "Server";
        serverConfig.address = mobileTogetherAppBase.GetServerAddress();
        serverConfig.port = Integer.toString(mobileTogetherAppBase.GetServerPort());

        serverConfig.useSsl = mobileTogetherAppBase.GetServerUsesSsl();
        serverConfig.embedded = mobileTogetherAppBase.IsTrialRunOnClient();

        if (mobileTogetherAppBase.GetIsServerAccessAlwaysAnonymous()) {
            serverConfig.username = "";
            serverConfig.password = "";
        }
        // Left empty here; load rebuilds the name from the path through updateName, since name is
        // never saved.
        dsf.name = "";
        dsf.path = mobileTogetherAppBase.GetWorkflowDeploymentPath();
        dsf.timeout = mobileTogetherAppBase.GetClientTimeout();
        dsf.theme = mobileTogetherAppBase.GetAppTheme();
        dsf.description = "";
        dsf.favorite = false;
        serverConfig.deleteFileContent(dsf);
    }

    /**
     * Without media permission it asks for it and returns without saving. Otherwise it upserts one
     * server per Server element under Root. Missing attributes read as "", so a missing ssl
     * attribute means false. Entity expansion is off. After a parse error the stack trace is
     * printed and the settings are still saved.
     */
    void readDevServersXml(MobileTogetherActivity activity) {
        if (!MobileTogetherWorkingActivity.hasMediaPermission(activity)) {
            MobileTogetherWorkingActivity.requestMediaPermissions(activity, Integer.MAX_VALUE);
            Toast.makeText(activity, "No Read External Storage permission", Toast.LENGTH_SHORT).show();
            return;
        } else {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                File file = new File(getDevServersFilePath());
                Document doc = db.parse(file);

                Element docElement = doc.getDocumentElement();

                if (docElement != null) {
                    if (docElement.getTagName().equals("Root")) {
                        for (Node node = docElement.getFirstChild(); node != null; node = node.getNextSibling()) {

                            if (node.getNodeType() == Node.ELEMENT_NODE) {

                                Element elem = (Element) node;
                                if (elem.getTagName().equals("Server")) {

                                    String name = elem.getAttribute("name");
                                    String address = elem.getAttribute("address");
                                    String port = elem.getAttribute("port");
                                    String username = elem.getAttribute("user");
                                    boolean useSsl = elem.getAttribute("ssl").equals("1");
                                    String password = elem.getAttribute("pw");

                                    upsertServer(name, address, port, username, useSsl, password);
                                }
                            }
                        }
                    }
                }
            } catch (SAXException | IOException | ParserConfigurationException e) {
                e.printStackTrace();
            }
        }
        save(true);
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    /**
     * Saves only when the value changes; setTheme, by contrast, never saves.
     */
    public void setReloadWorkflowsOnStartup(boolean reloadWorkflowsOnStartup) {
        if (this.reloadWorkflowsOnStartup != reloadWorkflowsOnStartup) {
            this.reloadWorkflowsOnStartup = reloadWorkflowsOnStartup;
            save(true);
        }
    }

    /**
     * Out-of-range positions are ignored, and nothing is saved.
     */
    public void setCurrentServerIndex(int idx) {
        if (idx >= 0 && idx < servers.size()) {
            setCurrentServer(servers.get(idx));
        }
    }

    /**
     * Does not check that serverConfig is in the list; if it is not, the next save writes -1 as
     * "LastServer".
     */
    public void setCurrentServer(ServerConfig serverConfig) {
        if (serverConfig != null) {
            if (!serverConfig.equals(currentServer)) {
                currentServer = serverConfig;
            }
        }
    }
    ArrayList<ServerConfig> getServerList() {
        return servers;
    }
    public ServerConfig findServerByName(String serverName) {
        if (serverName != null) {
            for (ServerConfig sc : servers) {
                if (serverName.equals(sc.name)) {
                    return sc;
                }
            }
        }
        return null;
    }
    public void setShowWorkflowsInListView(boolean showWorkflowsInListView) {
        if (showWorkflowsInListView != this.showWorkflowsInListView) {
            this.showWorkflowsInListView = showWorkflowsInListView;
            save(true);
        }
    }
    public void setLastActiveTab(int tab) {
        lastActiveTab = tab;
    }

    public ServerConfig getServerAt(int idx) {
        if (idx >= 0 && idx < servers.size()) {
            return servers.get(idx);
        }
        return null;
    }

    /**
     * An unassigned index is filled first. The first server added to an empty list with no current
     * server becomes current. Nothing is saved.
     */
    public void addServer(ServerConfig serverConfig) {
        if (serverConfig.index < 0) {
            serverConfig.index = nextServerIndex();
        }
        if (servers.isEmpty() && currentServer == null) {
            currentServer = serverConfig;
        }
        servers.add(serverConfig);
    }
    /**
     * The index is already set, so addServer keeps it.
     */
    ServerConfig createServer() {
        ServerConfig serverConfig = new ServerConfig();
        serverConfig.index = nextServerIndex();
        addServer(serverConfig);
        return serverConfig;
    }

    void removeServerByName(String name) {
        removeServer(findServerByName(name), true);
    }
    /**
     * Whether the server was current is checked before removal; if so, the first remaining server,
     * or none, takes over. Files on disk are deleted even when save is false.
     */
    void removeServer(ServerConfig serverConfig, boolean save) {
        if (serverConfig != null) {
            boolean isCurrent = serverConfig.equals(getCurrentServer());
            serverConfig.deleteAllFiles();
            servers.remove(serverConfig);
            if (isCurrent) {
                if (servers.size() > 0) {
                    currentServer = servers.get(0);
                } else {
                    currentServer = null;
                }
            }
            if (save) {
                save(true);
            }
        }
    }
    /**
     * Identity search over every server's designs; null for an unknown or null design.
     */
    public ServerConfig findServerByFile(AvailableDesignInfo designFile) {
        if (designFile != null) {
            for (ServerConfig scf : servers) {
                for (AvailableDesignInfo dsf : scf.designFiles) {
                    if (dsf.equals(designFile)) {
                        return scf;
                    }
                }
            }
        }
        return null;
    }
    /**
     * With no current server this returns a new empty list, not null.
     */
    public ArrayList<AvailableDesignInfo> getDesignFiles(boolean onlyFavorite) {
        ServerConfig serverConfig = getCurrentServer();
        if (serverConfig != null) {
            return serverConfig.getFavoriteFiles(onlyFavorite);
        } else {
            return new ArrayList<AvailableDesignInfo>();
        }
    }
    /**
     * serverAndPaths is a flat list of pairs: server name, path, server name, path, and so on.
     * Results follow the order of the settings, not of the argument, and a SolutionGroup header is
     * added whenever the server changes. e.g. ["S1","a","S2","b"] gives [S1, a, S2, b]. The search
     * stops once as many designs as pairs have been added.
     */
    public ArrayList<AvailableDesignInfo> getDesignFilesByPaths(String[] serverAndPaths, WorkflowAsyncTask task) {

        int limit = serverAndPaths != null ? serverAndPaths.length / 2 : 0;
        ArrayList<AvailableDesignInfo> filesList = new ArrayList<>(limit);


        if (serverAndPaths != null && serverAndPaths.length > 0) {
            String currentServer = "";

            for (ServerConfig serverConfig : servers) {
                for (AvailableDesignInfo dsf : serverConfig.designFiles) {
                    boolean brk = false;
                    // brk stops the pair scan after this design is added, so a design listed twice
                    // appears once; designs the task reports as the same are left out.
                    for (int i = 0; brk == false && i < serverAndPaths.length; i += 2) {

                        if (serverAndPaths[i] /* server name */ .equals(serverConfig.name)) {
                            if (serverAndPaths[i + 1] /* path */
                                    .equals(dsf.path)) {
                                if (task == null || !task.isSameDesignFile(serverConfig, dsf)) {
                                    if (!currentServer.equals(serverConfig.name)) {
                                        filesList.add(new AppSettings.SolutionGroup(serverConfig.name));
                                        currentServer = serverConfig.name;
                                    }
                                    filesList.add(dsf);
                                    if (--limit <= 0)
                                        return filesList;
                                    brk = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return filesList;
    }
    boolean hasDesignFile(String name, String path) {
        ServerConfig serverConfig = findServerByName(name);
        return (serverConfig != null && serverConfig.findFile(path) != null);
    }
    /**
     * listFiles returns null on an I/O error, which is treated as an empty folder.
     */
    static void logFilesRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            MobileTogetherActivityBase.LogI("Directory", fileOrDirectory.getAbsolutePath());
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    logFilesRecursive(child);
                }
            }
        } else {
            MobileTogetherActivityBase.LogI("File", fileOrDirectory.getAbsolutePath());
        }
    }

    /**
     * Returns the cached array when present. Otherwise the stored count must reach
     * RGB_VALUES_OF_CONTROL_COUNT or null is returned, and because that null is not cached the
     * store is read again next time. Only the first COUNT values are loaded.
     */
    static synchronized int[] loadColorScheme(Context context, int index) {

        final SharedPreferences sp;

        if (colorCache[index] != null) {

            return colorCache[index];
        }

        sp = context.getSharedPreferences("MobileTogetherRGBValuesOfControls_" + index, Context.MODE_PRIVATE);

        if (sp.getInt("rgbValues", 0) < MobileTogetherActivityBase.RGB_VALUES_OF_CONTROL_COUNT) {

            return null;
        }

        colorCache[index] = new int[MobileTogetherActivityBase.RGB_VALUES_OF_CONTROL_COUNT];

        for (int i = 0; i < MobileTogetherActivityBase.RGB_VALUES_OF_CONTROL_COUNT; ++i) {

            colorCache[index][i] = sp.getInt("rgb" + i, 0);
        }

        return colorCache[index];
    }
    /**
     * Skips writing when the values equal the cached array. Otherwise it clears the preference
     * file, writes the count under "rgbValues", then each value under "rgb<i>"; colorCache is not
     * touched here.
     */
    static void saveColorScheme(Context context, final int[] rgbValues, int index) {

        if (rgbValues == null) return;

        if (Arrays.equals(colorCache[index], rgbValues)) return;

        SharedPreferences pref = context.getSharedPreferences("MobileTogetherRGBValuesOfControls_" + index, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.clear();

        editor.putInt("rgbValues", rgbValues.length);

        for (int i = 0; i < rgbValues.length; ++i) {

            editor.putInt("rgb" + i, rgbValues[i]);
        }

        editor.commit();
    }
}
