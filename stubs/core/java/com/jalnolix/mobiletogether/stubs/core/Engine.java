// Stand-in for the native engine library (it cannot be had). The C layer that stubs/core/gen.py
// writes exports every native of MobileTogetherCoreAPI and hands each call to Engine.call; the
// natives that the app's jobs use are the static methods below, under their native names. A native
// that is not here fails at the call. Formats and kind numbers: stubs/README.md.
package com.jalnolix.mobiletogether.stubs.core;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Engine {
    private static final Map<String, Method> NATIVES = new HashMap<>();

    static {
        for (Method m : Engine.class.getDeclaredMethods())
            if (Modifier.isStatic(m.getModifiers()) && Character.isUpperCase(m.getName().charAt(0)))
                NATIVES.put(m.getName(), m);
    }

    /** Entry of the C layer: runs the native of that name with the boxed arguments. */
    public static Object call(String name, Object[] args) throws Throwable {
        Method m = NATIVES.get(name);
        if (m == null)
            throw new UnsupportedOperationException(name + " is not part of the engine stand-in");
        try {
            return m.getParameterCount() == 1 && m.getParameterTypes()[0] == Object[].class && args.length != 1
                    ? m.invoke(null, (Object) args) : m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    // ---- error ids the Java side handles (docs: 2 must authenticate, 3 unauthorized, 11 network, 12 cannot connect)
    static final int ERROR_MUST_AUTHENTICATE = 2, ERROR_UNAUTHORIZED = 3, ERROR_BAD_CERTIFICATE = 4, ERROR_MUST_CHANGE_PASSWORD = 5, ERROR_DESIGN_FILE_MISSING = 7,
            ERROR_NETWORK = 11, ERROR_CANNOT_CONNECT = 12, ERROR_SOLUTION_GONE = 13, ERROR_SOLUTION_RESTART = 14;

    /** The server a request goes to, as Initialize or the list call hand it over. */
    static final class Server {
        String address, port, user, password;
        boolean ssl;

        Server(String address, String port, boolean ssl, String user, String password) {
            this.address = address;
            this.port = port;
            this.ssl = ssl;
            this.user = user != null ? user : "";
            this.password = password != null ? password : "";
        }
    }

    /** Error of a request without a workflow (the list call). */
    static int listErrorId;
    static String listErrorString = "";
    static String serverId = "";
    static final List<String[]> designs = new ArrayList<>();
    static String pushToken = "";

    // ---- HTTP through the app's own transport, MobileTogetherActivity.MakeHttpRequest
    private static final java.io.ByteArrayOutputStream response = new java.io.ByteArrayOutputStream();
    /** The body of the last request that succeeded. */
    static byte[] lastBody;

    public static boolean ReserveUtf8Response(long size) {
        response.reset();
        return true;
    }

    public static boolean TransferUtf8ResponseChunk(byte[] chunk, int count) {
        response.write(chunk, 0, count);
        return true;
    }

    /** A static method of the app's common package that the engine calls back, as the native library does through JNI. */
    static Method appMethod(String className, String name, Class<?>... parameters) throws ReflectiveOperationException {
        Method method = Class.forName("com.jalnolix.mobiletogether.common." + className).getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    /** The server's URL for that path, with the user's credentials. */
    static String url(Server server, String pathAndQuery) {
        String userInfo = server.user.isEmpty() && server.password.isEmpty() ? "" : encode(server.user) + ":" + encode(server.password) + "@";
        return (server.ssl ? "https://" : "http://") + userInfo + server.address + ":" + server.port + pathAndQuery;
    }

    /** A user name or password as the URL carries it (CORP/ann as CORP%2Fann). */
    static String encode(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** Sends a request; returns the body on HTTP 200, else null with errorOut = {id, text}. */
    static synchronized String request(long rootKey, Server server, String method, String pathAndQuery, byte[] body,
            Object[] errorOut) throws Exception {
        String url = url(server, pathAndQuery);
        response.reset();
        Method make = appMethod("MobileTogetherActivity", "MakeHttpRequest", long.class, String.class, String.class, byte[].class, int.class, String[].class);
        Object[] result = (Object[]) make.invoke(null, rootKey, method, url, body, 20, new String[0]);
        int status = result[2] != null ? Integer.parseInt((String) result[2]) : 0;
        if (status == 200) {
            lastBody = response.toByteArray();
            return new String(lastBody, StandardCharsets.UTF_8);
        }
        String text = result[0] != null ? (String) result[0] : "";
        if (status == 401) {
            errorOut[0] = server.password.isEmpty() ? ERROR_MUST_AUTHENTICATE : ERROR_UNAUTHORIZED;
            errorOut[1] = text.isEmpty() ? "Unauthorized" : text;
        } else if (status == 60) {
            errorOut[0] = ERROR_BAD_CERTIFICATE;
            errorOut[1] = text;
        } else if (status == 403) {
            errorOut[0] = ERROR_MUST_CHANGE_PASSWORD;
            errorOut[1] = "The password must be changed.";
        } else if (result[2] == null) {
            errorOut[0] = ERROR_NETWORK;
            errorOut[1] = text;
        } else if (status <= 0) {
            errorOut[0] = ERROR_CANNOT_CONNECT;
            errorOut[1] = text;
        } else {
            errorOut[0] = status == 404 ? ERROR_DESIGN_FILE_MISSING : ERROR_CANNOT_CONNECT;
            errorOut[1] = "HTTP " + status + (text.isEmpty() ? "" : ": " + text);
        }
        return null;
    }

    // ---- flags, tracing, statistics, settings
    public static void SetCustomDebugFlag(String name, String value) {}

    public static int EnableTracing(boolean enable) { return 0; }

    public static boolean IsIntermediateBuild() { return false; }

    public static boolean IsDumpStatisticsEnabled() { return false; }

    public static String EncryptDecrypt(String text, boolean encrypt) { return text; }

    /** The login providers the last GetLoginProviderCount found: display name, prefix, suffix. */
    static final List<String[]> loginProviders = new ArrayList<>();

    /** The providers of the server at that address, a line DISPLAY NAME|PREFIX|SUFFIX each; without an address none. */
    public static int GetLoginProviderCount(boolean byServer, String address, String port, boolean ssl) throws Exception {
        Object[] error = new Object[2];
        String list = address.isEmpty() ? "" : request(0, new Server(address, port, ssl, "", ""), "GET", "/loginproviders", null, error);
        loginProviders.clear();
        listErrorId = list != null ? 0 : (Integer) error[0];
        listErrorString = list != null ? "" : (String) error[1];
        for (String line : list != null ? list.split("\n") : new String[0])
            if (!line.isBlank())
                loginProviders.add(java.util.Arrays.copyOf(line.split("\\|", -1), 3));
        return list != null ? loginProviders.size() : -1;
    }

    public static String GetLoginProviderDisplayName(int index) { return loginProviders.get(index)[0]; }

    public static String GetLoginProviderNamePrefix(int index) { return loginProviders.get(index)[1] != null ? loginProviders.get(index)[1] : ""; }

    public static String GetLoginProviderNameSuffix(int index) { return loginProviders.get(index)[2] != null ? loginProviders.get(index)[2] : ""; }

    public static String GetServerID() { return serverId; }

    public static void SetPushNotificationToken(String token) { pushToken = token; }

    public static void ClearPlaybackTestRuns() {}

    // ---- the solution list
    public static int GetAvailableDesignFilePathAndDescriptionCount(Object[] a) throws Exception {
        Server server = new Server((String) a[0], (String) a[1], (Boolean) a[2], (String) a[3], (String) a[4]);
        Object[] error = new Object[2];
        String list = request(0, server, "GET", "/availabledesignfiles", null, error);
        designs.clear();
        if (list == null) {
            listErrorId = (Integer) error[0];
            listErrorString = (String) error[1];
            return -1;
        }
        listErrorId = 0;
        listErrorString = "";
        for (String line : list.split("\n")) {
            if (line.startsWith("server "))
                serverId = line.substring(7).trim();
            else if (line.startsWith("/"))
                designs.add(line.split("\t", 2));
        }
        return designs.size();
    }

    public static String GetAvailableDesignFilePath(int i) { return designs.get(i)[0]; }

    public static String GetAvailableDesignDescription(int i) { return designs.get(i).length > 1 ? designs.get(i)[1] : ""; }

    public static int GetAvailableDesignClientTimeout(int i) { return 20; }

    public static int GetAvailableDesignTheme(int i) { return 0; }

    public static int GetAvailableStandaloneDesignFileVersion(int i) { return 0; }

    public static int GetAvailableAutomatedTestCount(int i) { return 0; }

    public static String[] GetAvailableDesignInputParameters(int i) { return new String[0]; }

    public static byte[] GetAvailableDesignIcon(int i) { return null; }

    public static boolean CheckResetAvailableStandaloneDesignFilePersistentData(int i, String directory) { return false; }

    public static boolean SaveAvailableStandaloneDesignFileContent(int i, String directory) { return false; }

    public static int GetCurrentArchiveVersion() { return 1; }

    public static int GetAvailableNewerDesignFileCount() { return 0; }

    public static boolean GetAvailableDesignsAreFromEmbeddedServer() { return false; }

    public static int GetAvailableDesignFileUpdateCount(long key) { return 0; }

    public static boolean ResetPersistentXMLAlsoResetsStandaloneDesignFileContent(String key) { return false; }

    /** The licence server cannot be had: returning a licence always fails. */
    public static boolean ReturnLicense(Object[] a) {
        listErrorId = ERROR_CANNOT_CONNECT;
        listErrorString = "The licence server cannot be reached.";
        return false;
    }

    /** Changes the user's password on the server, which rewrites its users file. */
    public static boolean ChangePassword(String address, String port, boolean ssl, String user, String oldPassword,
            String newPassword) throws Exception {
        Object[] error = new Object[2];
        String answer = request(0, new Server(address, port, ssl, user, oldPassword), "POST", "/changepassword",
                (oldPassword + "\n" + newPassword).getBytes(StandardCharsets.UTF_8), error);
        listErrorId = answer != null ? 0 : (Integer) error[0];
        listErrorString = answer != null ? "" : (String) error[1];
        return answer != null;
    }

    // ---- links and the server configuration they carry
    /** Servers as SetServerConfigAppendServer lists them: name, address, port, ssl, user, password,
     * login display name, prefix, suffix, save password. */
    static final List<String[]> configServers = new ArrayList<>(), linkServers = new ArrayList<>();
    static int configActiveIndex;
    static boolean configDetailsView, configRefreshOnStart;

    /** scheme://host/command[/part...][?server=...] as [scheme, host, command, part...]; one
     * element, the error text, when it is not such a link. A change-settings link's servers
     * (name|address|port|ssl, one "server" parameter each) wait for QueryMergeServerConfig. */
    public static String[] ParseMobileTogetherUrl(String url, String scheme, String host) throws Exception {
        java.net.URI uri = new java.net.URI(url);
        if (uri.getScheme() == null || uri.getHost() == null || uri.getRawPath() == null || uri.getRawPath().length() < 2)
            return new String[] { "The link " + url + " is not a solution link." };
        List<String> parts = new ArrayList<>(List.of(uri.getScheme(), uri.getHost()));
        String[] segments = uri.getRawPath().substring(1).split("/");
        parts.add("/" + segments[0]);
        for (int i = 1; i < segments.length; i++)
            parts.add(java.net.URLDecoder.decode(segments[i], "UTF-8"));
        if (parts.get(2).equals("/run-solution") && parts.size() < 5)
            return new String[] { "The link " + url + " names no server and solution." };
        linkServers.clear();
        for (String parameter : uri.getRawQuery() != null ? uri.getRawQuery().split("&") : new String[0])
            if (parameter.startsWith("server=")) {
                String[] f = java.net.URLDecoder.decode(parameter.substring(7), "UTF-8").split("\\|");
                if (f.length < 3)
                    return new String[] { "The server " + f[0] + " needs a name, an address and a port." };
                linkServers.add(new String[] { f[0], f[1], f[2], String.valueOf(f.length > 3 && f[3].equals("ssl")), "", "", "", "", "", "false" });
            }
        return parts.toArray(new String[0]);
    }

    public static void SetServerConfigDeleteAllServers() { configServers.clear(); }

    public static void SetServerConfigAppendServer(String name, String address, String port, boolean ssl, String user, String password,
            String loginDisplayName, String loginPrefix, String loginSuffix, boolean savePassword) {
        configServers.add(new String[] { name, address, port, String.valueOf(ssl), user, password, loginDisplayName, loginPrefix,
                loginSuffix, String.valueOf(savePassword) });
    }

    public static void SetServerConfigActiveServerIndex(int index) { configActiveIndex = index; }

    public static void SetServerConfigDetailsView(boolean value) { configDetailsView = value; }

    public static void SetServerConfigRefreshSolutionsOnStart(boolean value) { configRefreshOnStart = value; }

    private static String[] configServer(List<String[]> servers, String address) {
        for (String[] s : servers)
            if (s[1].equals(address))
                return s;
        return null;
    }

    /** Names the link's servers that are new or differ from the app's; changeRequired[0] tells whether any do. */
    public static String QueryMergeServerConfig(boolean[] changeRequired) {
        List<String> names = new ArrayList<>();
        for (String[] s : linkServers) {
            String[] existing = configServer(configServers, s[1]);
            if (existing == null || !existing[0].equals(s[0]) || !existing[2].equals(s[2]) || !existing[3].equals(s[3]))
                names.add(s[0]);
        }
        changeRequired[0] = !names.isEmpty();
        return names.isEmpty() ? "The servers of the link are already set up." : "Add or change these servers: " + String.join(", ", names) + "?";
    }

    /** The link's servers join the app's; one at an existing address takes its place, keeping its login. */
    public static void MergeServerConfig() {
        for (String[] s : linkServers) {
            String[] existing = configServer(configServers, s[1]);
            if (existing == null)
                configServers.add(s);
            else
                System.arraycopy(s, 0, existing, 0, 4);
        }
        linkServers.clear();
    }

    /** Ends the running solutions of the servers a merge changes. */
    public static void TerminateSolutionsForServerMerge() {
        for (String[] s : linkServers)
            for (String[] existing : configServers)
                if (existing[1].equals(s[1]))
                    workflows.values().removeIf(w -> w.serverName.equals(existing[0]));
    }

    public static int GetServerConfigActiveServerIndex() { return configActiveIndex; }

    public static boolean GetServerConfigDetailsView() { return configDetailsView; }

    public static boolean GetServerConfigRefreshSolutionsOnStart() { return configRefreshOnStart; }

    public static int GetServerConfigServerCount() { return configServers.size(); }

    public static String GetServerConfigServerDataName(int i) { return configServers.get(i)[0]; }

    public static String GetServerConfigServerDataAddress(int i) { return configServers.get(i)[1]; }

    public static String GetServerConfigServerDataPort(int i) { return configServers.get(i)[2]; }

    public static boolean GetServerConfigServerDataUseSsl(int i) { return Boolean.parseBoolean(configServers.get(i)[3]); }

    public static String GetServerConfigServerDataUserName(int i) { return configServers.get(i)[4]; }

    public static String GetServerConfigServerDataPassword(int i) { return configServers.get(i)[5]; }

    public static String GetServerConfigServerDataLoginProviderDisplayName(int i) { return configServers.get(i)[6]; }

    public static String GetServerConfigServerDataLoginProviderPrefix(int i) { return configServers.get(i)[7]; }

    public static String GetServerConfigServerDataLoginProviderSuffix(int i) { return configServers.get(i)[8]; }

    public static boolean GetServerConfigServerDataSavePassword(int i) { return Boolean.parseBoolean(configServers.get(i)[9]); }

    // ---- running solutions
    static final Map<Long, Workflow> workflows = new LinkedHashMap<>();
    static long nextKey = 1;

    static Workflow workflow(long key) {
        Workflow w = workflows.get(key);
        if (w == null)
            throw new IllegalStateException("no running solution with key " + key);
        return w;
    }

    /** A separate instance is the running solution of that server and path, when there is one. */
    public static boolean Initialize(Object[] a) {
        long[] keyOut = (long[]) a[48];
        long running = GetRunningSolutionWorkflowKey((String) a[5], (String) a[13]);
        if ((Boolean) a[0] && running != 0) {
            keyOut[0] = running;
            return true;
        }
        Workflow w = new Workflow(nextKey++, (String) a[5], (String) a[13],
                new Server((String) a[6], (String) a[9], (Boolean) a[10], (String) a[14], (String) a[15]));
        workflows.put(w.key, w);
        keyOut[0] = w.key;
        return true;
    }

    public static boolean UnInitialize(long key) { return workflows.remove(key) != null; }

    public static boolean IsRunningSolutionWorkflowKey(long key) { return workflows.containsKey(key); }

    public static long[] GetRunningSolutionWorkflowKeys() {
        long[] keys = new long[workflows.size()];
        int i = 0;
        for (long key : workflows.keySet())
            keys[i++] = key;
        return keys;
    }

    public static String[] GetRunningSolutionFilePaths() {
        List<String> pairs = new ArrayList<>();
        for (Workflow w : workflows.values()) {
            pairs.add(w.serverName);
            pairs.add(w.filePath);
        }
        return pairs.toArray(new String[0]);
    }

    public static boolean IsRunningSolution(String serverName, String filePath) {
        return GetRunningSolutionWorkflowKey(serverName, filePath) != 0;
    }

    public static long GetRunningSolutionWorkflowKey(String serverName, String filePath) {
        for (Workflow w : workflows.values())
            if (w.serverName.equals(serverName) && w.filePath.equals(filePath))
                return w.key;
        return 0;
    }

    public static boolean HasRunningSolution(String serverName) {
        for (Workflow w : workflows.values())
            if (w.serverName.equals(serverName))
                return true;
        return false;
    }

    public static boolean UnInitializeSolution(String serverName, String filePath) {
        return workflows.remove(GetRunningSolutionWorkflowKey(serverName, filePath)) != null;
    }

    public static void UnInitializeAllSolutions() { workflows.clear(); }

    public static String GetRunningSolutionStateInfo(long key) { return workflow(key).stateInfo; }

    public static boolean SetRunningSolutionStateInfo(long key, String info) {
        workflow(key).stateInfo = info;
        return true;
    }

    /** Writes the solution's state info to <directory>/<key>.xml, where restoreInstanceState reads it. */
    public static boolean SaveRunningSolutionState(long key, String directory, boolean discardAllInfo) throws IOException {
        Workflow w = workflows.get(key);
        if (w == null || directory == null)
            return true;
        new File(directory).mkdirs();
        Files.write(new File(directory, key + ".xml").toPath(), w.stateInfo.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    public static String GetLastInitializedFilePath(long key) { return workflows.containsKey(key) ? workflow(key).filePath : ""; }

    public static int GetLastErrorId(long key) { return key == 0 ? listErrorId : workflow(key).errorId; }

    public static String GetLastErrorString(long key) { return key == 0 ? listErrorString : workflow(key).errorString; }

    public static int GetTheme(long key) { return 0; }

    public static boolean SetAuthenticated(long key, boolean authenticated) { return true; }

    public static void SetWorkflowCredentials(long key, String user, String password) {
        workflow(key).server.user = user;
        workflow(key).server.password = password;
    }

    public static boolean IsUserCancelAllowed(long key) { return true; }

    /** A solution whose file is gone from the server may be removed from the list. */
    public static boolean IsAskRemoveDesignFile(long key) { return workflows.containsKey(key) && workflow(key).errorId == ERROR_SOLUTION_GONE; }

    public static boolean IsOnAsyncProgressSubPage(long key) { return false; }

    public static boolean IsPlaybackDataAvailable(long key) { return false; }

    public static boolean IsPlaybackBatchMode() { return false; }

    public static boolean IsPlaybackSingleFileMode() { return false; }

    public static void AbortPlayback(long key) {}

    public static boolean ClearPushNotifications(long key) {
        workflow(key).pushData.clear();
        return true;
    }

    public static boolean AddPushNotification(long key, String name, String value) {
        workflow(key).pushData.put(name, value);
        return true;
    }

    public static boolean IsServerAccessModeNever(long key) { return false; }

    public static boolean HasCustomizedAppDesignFileContent(String directory) { return false; }

    public static String GetWaitCursorMessage(long key) { return workflow(key).waitText; }

    /** A sub-page is a dialog unless its page is marked inplace. */
    public static boolean IsSubpageAsModalDialog(long key) { return workflow(key).subpage == null || !workflow(key).subpage.inplace; }

    /** A sub-page dialog is 280 by 320 pixels. */
    public static int GetSubpageAsModalDialogWidthOrHeight(long key, boolean isWidth, boolean inches) { return isWidth ? 280 : 320; }

    public static long GetNextSubpageInstanceData(long key) { return workflow(key).openSubpage(); }

    /** A sub-page in place gives way to the page under it, which is built again. */
    public static long[] CloseSubpage(long key) {
        Workflow w = workflow(key);
        boolean inplace = w.subpage != null && w.subpage.inplace;
        w.subpage = null;
        return inplace ? new long[] { Workflow.PAGE_BACK, w.current.handle } : null;
    }

    public static long[] GetAsyncInstanceDataChanges(long key, boolean detailed) {
        long[] changes = workflow(key).asyncChanges;
        workflow(key).asyncChanges = null;
        return changes;
    }

    /** Shows a value that came outside an event, then tells the app from a thread of its own, as the engine does. */
    static void showAsync(long key, String name, String value) throws Exception {
        workflow(key).asyncChanges = workflow(key).show(name, value);
        Method process = appMethod("MobileTogetherActivity", "AsyncProcessInstanceDataChanges", boolean.class);
        new Thread(() -> {
            try {
                process.invoke(null, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    /** The app has taken the changes: the waiting thread may go on. */
    public static void OnBeforeProgressHandlingStarts() throws Exception {
        appMethod("MobileTogetherActivity", "SyncStopProgressInstanceDataChanges").invoke(null);
    }

    // ---- push messages and the store
    /** A push message's values (mt_title, mt_body, ...) show where labels name them. */
    public static long[] OnPushNotification(long key) {
        List<Long> changes = new ArrayList<>();
        for (Map.Entry<String, String> e : workflow(key).pushData.entrySet())
            for (long c : workflow(key).show(e.getKey(), e.getValue()))
                changes.add(c);
        long[] a = new long[changes.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = changes.get(i);
        return a;
    }

    public static boolean SendPushNotificationTokenToServer(long key) throws Exception {
        Object[] error = new Object[2];
        return request(key, workflow(key).server, "POST", "/pushtoken", pushToken.getBytes(StandardCharsets.UTF_8), error) != null;
    }

    public static String[] GetQueryAvailableProducts(long key) { return workflow(key).productIds; }

    /** [product id, "", account id, profile id, offer token] of the product a button buys. */
    public static String[] GetPurchase(long key) { return new String[] { workflow(key).productIds[0], "", "", "", "" }; }

    /** Products as "title price", from BillingHelper's rows (id, description, 9 empty, price, micros,
     * currency, empty, title, name, type, offer count and offers); the message on an error. */
    public static void SetQueryAvailableProductsResponse(long key, int code, String message, String[] rows) throws Exception {
        List<String> products = new ArrayList<>();
        for (int i = 0; code == 0 && rows != null && i < rows.length; ) {
            products.add(rows[i + 15] + " " + rows[i + 11]);
            int offers = Integer.parseInt(rows[i + 18]);
            i += 19;
            for (int o = 0; o < offers; o++) {
                i += 3;
                i += 1 + Integer.parseInt(rows[i]);
                i += 1 + 6 * Integer.parseInt(rows[i]);
            }
        }
        showAsync(key, "products", code != 0 ? message : products.isEmpty() ? "no products" : String.join(", ", products));
    }

    /** Purchases as "product state", from BillingHelper's rows (product count, ids, 12 fields). */
    static String purchases(int code, String message, String[] rows) {
        List<String> owned = new ArrayList<>();
        for (int i = 0; code == 0 && rows != null && i < rows.length; ) {
            int n = Integer.parseInt(rows[i]);
            owned.add(String.join("+", java.util.Arrays.copyOfRange(rows, i + 1, i + 1 + n)) + " " + rows[i + n + 4]);
            i += 1 + n + 12;
        }
        return code != 0 ? message : owned.isEmpty() ? "no purchases" : String.join(", ", owned);
    }

    public static void SetQueryPurchasesResponse(long key, int code, String message, String[] rows) throws Exception {
        showAsync(key, "purchases", purchases(code, message, rows));
    }

    public static long[] OnPurchaseUpdated(long key, int code, String message, String[] rows) {
        return workflow(key).show("purchase", purchases(code, message, rows));
    }

    // ---- the page shown again, the device's settings and orientation
    public static boolean IsReloadPageOnReshow(long key) { return workflow(key).page().reload; }

    /** The values "reshows" and "settingschanges" count these events. */
    public static long[] ReloadPageOnReshow(long key) { return workflow(key).count("reshows"); }

    public static long[] OnPhoneSettingsChanged(long key) { return workflow(key).count("settingschanges"); }

    /** The orientation of the app's configuration becomes the value "orientation". */
    public static long[] GetInstanceDataChangesOnOrientationChange(long key) throws ReflectiveOperationException {
        java.lang.reflect.Field context = Class.forName("com.jalnolix.mobiletogether.common.MobileTogetherActivityBase").getDeclaredField("s_m_oApplicationContext");
        context.setAccessible(true);
        int orientation = ((android.content.Context) context.get(null)).getResources().getConfiguration().orientation;
        return workflow(key).show("orientation", orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
    }

    /** No charts: the page's changes for the new orientation. */
    public static long[] UpdateChartsOrImages(long key, long[] charts) throws ReflectiveOperationException { return GetInstanceDataChangesOnOrientationChange(key); }

    // ---- video and audio recording
    public static String GetLastVideoUrl(long key) { return workflow(key).videoUrl; }

    public static long[] OnVideoStarted(long key, long instance) { return workflow(key).show("video", "playing"); }

    public static long[] OnVideoCompleted(long key, long instance) { return workflow(key).show("video", "played"); }

    public static long[] OnVideoError(long key, long instance, String error) { return workflow(key).show("video", error); }

    public static String GetLastAudioRecordingUrl(long key) { return workflow(key).recordingName; }

    public static long GetLastAudioRecordingMaxDuration(long key) { return workflow(key).recordingMillis; }

    public static long[] OnAudioRecordingFinished(long key) { return workflow(key).show("recording", workflow(key).recordingName); }

    public static long[] OnAudioRecordingError(long key, String error) { return workflow(key).show("recording", error); }

    // ---- pages
    public static int GetFirstPageCount(long key, int timeout, boolean asInitial) throws Exception {
        return workflow(key).loadFirstPage() ? 1 : 0;
    }

    public static int GetNextPageCount(long key, long page) { return workflow(key).goToPage(page) ? 1 : 0; }

    public static long[] GetInstanceDataChanges(long key) { return workflow(key).takeActions(); }

    /** After a wait cursor was asked for, this step takes the time it gave. */
    public static long[] HandleActions(long key) throws InterruptedException {
        Thread.sleep(workflow(key).waitMillis);
        workflow(key).waitMillis = 0;
        return workflow(key).takeActions();
    }

    // ---- the page's Submit and Refresh buttons, and the exits
    /** A page of a solution that has ended has no buttons. */
    public static boolean IsShowSubmitButton(long key) { return workflows.containsKey(key) && workflow(key).page().submit != null; }

    public static boolean IsSubmitButtonEnabled(long key) { return workflow(key).missingField() == null; }

    public static long[] OnSubmitButtonPressed(long key) { return workflow(key).submit(); }

    public static int GetNextPageCountViaSubmit(long key) { return workflow(key).goToPage(workflow(key).submitTarget) ? 1 : 0; }

    public static boolean IsShowPageRefreshButton(long key) { return workflows.containsKey(key) && workflow(key).page().refresh; }

    /** The page is built anew from its values; the value "refreshes" counts the refreshes. */
    public static long[] OnPageRefreshButtonPressed(long key) {
        workflow(key).count("refreshes");
        return new long[] { Workflow.PAGE_BACK, workflow(key).page().handle };
    }

    public static int GetSubmitAndExitWorkflow(long key) throws Exception { return (int) workflow(key).exit(true); }

    public static int GetSaveAndExitWorkflow(long key) throws Exception { return (int) workflow(key).exit(false); }

    public static long GetCurrentPageInstanceData(long key) { return workflow(key).page().handle; }

    /** The tab in focus of the page shown (the page itself when it has none). */
    public static long GetActiveInstanceRoot(long key) {
        List<Solution.Page> tabs = workflow(key).solution.tabs(workflow(key).page());
        return tabs.get(Math.min(workflow(key).focusedTab, tabs.size() - 1)).handle;
    }

    /** The number of pages of the page shown: itself and its tabs. */
    public static int GetCurrentPageCount(long key) { return workflow(key).solution.tabs(workflow(key).page()).size(); }

    public static boolean SetFocusedPage(long key, int index) {
        workflow(key).focusedTab = index;
        return true;
    }

    public static long[] GetChildren(long key, long handle) { return workflow(key).children(handle); }

    public static long GetParent(long key, long handle) { return workflow(key).parent(handle); }

    public static int GetKind(long key, long handle) { return workflow(key).kind(handle); }

    public static int GetDesignDataKind(long key, long handle) { return workflow(key).kind(handle); }

    /** A table row's design is its table (the row group); any other node is its own. */
    public static long GetDesignData(long key, long handle) {
        Workflow w = workflow(key);
        return w.rowOf(handle) != null && Workflow.column(handle) < 0 ? w.tableOf(handle).handle : handle;
    }

    /** Kind 22, a table row: the row of a cell or the row itself; no other kind is found. */
    public static long FindAncestorOrSelfOfDesignDataKind(long key, long handle, int kind) {
        Workflow.Row row = kind == 22 ? workflow(key).rowOf(handle) : null;
        return row != null ? row.handle : 0;
    }

    public static long FindTopmostParentOfDesignDataKind(long key, long handle, int kind) {
        return FindAncestorOrSelfOfDesignDataKind(key, handle, kind);
    }

    public static boolean IsAppendRepeatingElementPlaceholder(long key, long handle) {
        return workflow(key).tableOf(handle) != null && Workflow.part(handle) == Workflow.PLUS;
    }

    /** + adds a row; newOwner[0] stays 0, as the button keeps its place. */
    public static long[] AppendRepeatingElement(long key, long handle, long[] newOwner) {
        newOwner[0] = 0;
        return workflow(key).appendRow(handle);
    }

    public static long[] UpdateTableWithNextRowGroupChunk(long key, long loader) { return workflow(key).loadNextChunk(loader); }

    public static long[] DeleteRepeatingElement(long key, long handle) { return workflow(key).deleteRow(handle); }

    /** The focus stays where it is, unless it was in the deleted row. */
    public static long GetElementToFocusAfterDeleteRepeating(long key, long handle, long focused) {
        Workflow.Row row = workflow(key).rowOf(handle);
        return row != null && focused >= row.handle && focused < row.handle + 10 ? 0 : focused;
    }

    /** Kind 10 under a + button: the first cell of the table's last row, where a new row gets the focus. */
    public static long GetFirstChildOfDesignDataKind(long key, long handle, int kind) {
        Solution.Control table = workflow(key).tableOf(handle);
        if (table == null || kind != 10 || workflow(key).rows(table).isEmpty())
            return 0;
        List<Workflow.Row> rows = workflow(key).rows(table);
        return rows.get(rows.size() - 1).handle + 1;
    }

    /** As the app asks: true whether rows can be swiped, false whether they can be dragged. */
    public static boolean IsDesignRowGroupSwipeableOrDraggable(long key, long table, boolean swipe) {
        Solution.Control c = workflow(key).solution.findControl(table);
        return c != null && (swipe ? c.swipeLeft != null || c.swipeRight != null : c.drag);
    }

    /** As the app asks: true for a left swipe, false for a right one. */
    public static boolean IsRowGroupSwipeable(long key, long row, boolean left) {
        Solution.Control table = workflow(key).tableOf(row);
        return table != null && (left ? table.swipeLeft : table.swipeRight) != null;
    }

    public static int GetSwipeIcon(long key, long row, boolean left) { return 0; }

    public static long[] OnDesignTableRowGroupSwipe(long key, long row, boolean left) { return workflow(key).swipe(row, left); }

    public static boolean IsRowGroupDraggable(long key, long row, long selected) {
        Solution.Control table = workflow(key).tableOf(row);
        return table != null && table.drag;
    }

    public static long[] OnDesignTableRowGroupDragAndDrop(long key, long row, long before) { return workflow(key).move(row, before); }

    public static boolean IsKindOf(long key, long handle, int kind) {
        return kind == 2 ? workflow(key).solution.findPage(handle) != null : workflow(key).kind(handle) == kind;
    }

    public static String GetName(long key, long handle) { return workflow(key).name(handle); }

    public static String GetValueText(long key, long handle, boolean formatted) { return workflow(key).text(handle); }

    public static boolean GetValueBool(long key, long handle) { return workflow(key).isOn(handle); }

    public static long GetValueLong(long key, long handle) {
        String value = workflow(key).value(handle);
        return value.isEmpty() ? Long.parseLong(workflow(key).control(handle).options[0]) : Long.parseLong(value);
    }

    public static long[] SetValueLong(long key, long handle, long value) { return workflow(key).setValue(handle, String.valueOf(value)); }

    /** A date is kept as YYYY-MM-DD; ymd gets year, month (1-12) and day when one is set. */
    public static String GetValueDate(long key, long handle, long[] ymd) {
        String value = workflow(key).value(handle);
        if (!value.isEmpty()) {
            String[] parts = value.split("-");
            for (int i = 0; i < 3; i++)
                ymd[i] = Long.parseLong(parts[i]);
        }
        return value;
    }

    public static long[] SetValueDate(long key, long handle, long year, long month, long day) {
        return workflow(key).setValue(handle, String.format(java.util.Locale.ROOT, "%04d-%02d-%02d", year, month, day));
    }

    /** A time is kept as HH:MM; hms gets hour and minute when one is set. */
    public static String GetValueTime(long key, long handle, int[] hms) {
        String value = workflow(key).value(handle);
        if (!value.isEmpty()) {
            String[] parts = value.split(":");
            hms[0] = Integer.parseInt(parts[0]);
            hms[1] = Integer.parseInt(parts[1]);
        }
        return value;
    }

    public static long[] SetValueTime(long key, long handle, int hour, int minute) {
        return workflow(key).setValue(handle, String.format(java.util.Locale.ROOT, "%02d:%02d", hour, minute));
    }

    public static String[] GetVisibleComboBoxEntryValues(long key, long handle) { return workflow(key).control(handle).options; }

    public static String[] GetValueMultiSelectCombo(long key, long handle) {
        String value = workflow(key).value(handle);
        return value.isEmpty() ? new String[0] : value.split("\\|");
    }

    public static long[] SetValueText(long key, long handle, String value, boolean numeric) { return workflow(key).setValue(handle, value); }

    public static long[] SetValueBool(long key, long handle, boolean value) { return workflow(key).setValue(handle, String.valueOf(value)); }

    public static long[] SetValueMultiSelectCombo(long key, long handle, String[] values) {
        return workflow(key).setValue(handle, values != null ? String.join("|", values) : "");
    }

    public static long[] OnDesignControlButtonPressed(long key, long handle, boolean longClick) { return workflow(key).press(handle); }

    public static long[] OnBackButtonPressed(long key, boolean offerMessageBox) { return workflow(key).back(); }

    public static boolean GetHasAnyControlAction(long key, long handle, boolean longClick) {
        Solution.Control c = workflow(key).solution.findControl(handle);
        return c != null && c.action != null;
    }

    public static long[] GetTableInfosAbsoluteLayout(long key, long table) { return workflow(key).tableInfos(table); }

    public static long[] GetTableCellContentsAbsoluteLayout(long key, long table, long width, long plusMinusHeight, long[] sizes) throws ReflectiveOperationException {
        return workflow(key).tableLayout(table, width, plusMinusHeight, sizes);
    }

    public static String GetLastMessageBoxMessage(long key) { return workflow(key).message; }

    public static long[] GetTextSizeAutoFitGroups(long key, long table) { return new long[] { 0 }; }

    // ---- images, signatures and maps
    public static boolean HasChartOrImage(long key, long handle) { return workflow(key).kind(handle) == Solution.KIND_IMAGE; }

    public static byte[] GetChartOrImage(long key, long handle) { return workflow(key).image(handle); }

    public static byte[] GetImageToViewFullScreen(long key) { return workflow(key).fullScreenImage; }

    /** A control's size in pixels, given as WxH in its text; 0 when it gives none. */
    public static long GetControlWidthOrHeight(long key, long handle, boolean isWidth) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)x(\\d+)").matcher(workflow(key).control(handle).text);
        return m.find() ? Long.parseLong(m.group(isWidth ? 1 : 2)) : 0;
    }

    /** A drawn signature arrives as PNG; its value tells the size that the PNG header gives. */
    public static long[] SetImageValue(long key, byte[] png, long handle) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(png);
        return workflow(key).setValue(handle, "signature " + header.getInt(16) + "x" + header.getInt(20) + " PNG, " + png.length + " bytes");
    }

    /** The map whose markers the marker calls (which take no map) read. */
    static Solution.Control currentMap;

    /** normal, terrain, satellite or hybrid, first in the map's text: 0 to 3. */
    public static int GetGeoMapType(long key, long handle) {
        return List.of("normal", "terrain", "satellite", "hybrid").indexOf(workflow(key).control(handle).text.split("\\s+")[0]);
    }

    public static int GetGeoMapMarkerCount(long key, long handle) {
        currentMap = workflow(key).control(handle);
        return currentMap.markers.size();
    }

    public static double GetGeoMapMarkerLatitudeLongitude(int i, boolean latitude) {
        return Double.parseDouble(currentMap.markers.get(i)[latitude ? 0 : 1]);
    }

    public static String GetGeoMapMarkerTitle(int i) { return currentMap.markers.get(i)[2]; }

    public static String GetGeoMapMarkerText(int i) { return currentMap.markers.get(i)[3]; }

    public static boolean GetHasMapMarkerColor(int i, int[] rgb) { return false; }

    public static boolean GetHasGeoMapViewport(long key, long handle, double[] bbox) { return false; }

    /** A tapped marker's title becomes the map's value. */
    public static long[] OnGeoMapMarkerClicked(long key, long handle, int i) {
        return workflow(key).setValue(handle, workflow(key).control(handle).markers.get(i)[2]);
    }

    // ---- device actions: speech, contacts, calendar, files, device facts
    public static String GetTextToSpeechText(long key) { return workflow(key).speechText; }

    public static String GetTextToSpeechLanguage(long key) { return workflow(key).speechLanguage; }

    public static long[] OnTextToSpeechStarted(long key) { return workflow(key).show("speech", "speaking"); }

    public static long[] OnTextToSpeechCompleted(long key) { return workflow(key).show("speech", "spoken"); }

    public static long[] OnTextToSpeechError(long key, String error) { return workflow(key).show("speech", error); }

    public static String GetLastAudioUrl(long key) { return workflow(key).audioUrl; }

    public static long[] OnAudioStarted(long key, int id) { return workflow(key).show("audio", "playing"); }

    public static long[] OnAudioCompleted(long key, int id) { return workflow(key).show("audio", "played"); }

    public static long[] OnAudioError(long key, int id, String error) { return workflow(key).show("audio", error); }

    public static String GetReadContactID(long key) { return workflow(key).contactId; }

    /** Each contact read becomes one line of its fields, in the order they come. */
    public static boolean AddContact(long key, String id) { return workflow(key).records.add(new ArrayList<>()); }

    public static boolean AddContactChapter(long key, int kind) { return true; }

    public static boolean SetContactChapterStringField(long key, int column, String text) { return workflow(key).addField(text); }

    public static boolean SetContactChapterLabelField(long key, int column, int label) { return true; }

    public static boolean SetContactChapterByteArrayField(long key, int column, byte[] data) { return workflow(key).addField("photo"); }

    /** The contacts read become the value "contacts"; the next HandleActions shows them. */
    public static boolean SetContactsComplete(long key) { return workflow(key).completeRecords("contacts", "no contacts"); }

    /** Field 1 of a calendar request: the calendars to read (none: all). */
    public static String[] GetCalendarStringArrayField(long key, int field) { return workflow(key).calendars; }

    /** Calendars give no line of their own; each event becomes one line of its fields. */
    public static boolean AddCalendar(long key, String id) { return !(workflow(key).eventOpen = false); }

    public static boolean AddEvent(long key, String id) { return workflow(key).eventOpen = workflow(key).records.add(new ArrayList<>()); }

    public static boolean AddCalendarStringField(long key, int field, String value) { return !workflow(key).eventOpen || workflow(key).addField(value); }

    public static boolean SetCalendarReadWriteComplete(long key, boolean write) { return workflow(key).completeRecords("events", "no events"); }

    public static String[] GetLastFileFilter(long key) { return workflow(key).fileFilter; }

    public static String GetLastDefaultFileName(long key) { return workflow(key).defaultFileName; }

    public static byte[] GetLastContentToSave(long key) { return workflow(key).contentToSave; }

    public static String GetLastFileToOpen(long key) { return workflow(key).fileToOpen; }

    /** A chosen, saved or downloaded file: its name and size become the value "file". */
    public static boolean SetChosenFilePath(long key, String path, boolean byOtherActivity) {
        File file = new File(path);
        workflow(key).pendingActions = workflow(key).show("file", file.getName() + ", " + file.length() + " bytes");
        return file.isFile();
    }

    public static boolean SetChosenFileContent(long key, byte[] content, String name, int status) {
        workflow(key).pendingActions = workflow(key).show("file", name + ", " + content.length + " bytes");
        return true;
    }

    /** A tag read: its records' texts and URIs (fields 4 and 6) become the value "nfc", a line each. */
    public static boolean SetNFCMessageStringField(long key, int field, String text) { return true; }

    public static boolean SetNFCMessageByteArrayField(long key, int field, byte[] data) { return true; }

    public static boolean SetNFCRecordStringField(long key, int index, int parent, int field, String text) {
        return (field != 4 && field != 6) || workflow(key).records.add(new ArrayList<>(List.of(text)));
    }

    public static boolean SetNFCRecordByteArrayField(long key, int index, int parent, int field, byte[] data) { return true; }

    /** The message to write: one well-known (1) text record (type 5) with the button's text in English. */
    public static int GetNFCMessageRecordCount(long key) { return 1; }

    public static int GetNFCMessageTypeNameFormat(long key, int index, int parent) { return 1; }

    public static int GetNFCMessageRecordTypeDefinition(long key, int index, int parent) { return 5; }

    public static String GetNFCMessageRecordStringField(long key, int index, int parent, int field) {
        return field == 4 ? workflow(key).nfcText : field == 5 ? "en" : null;
    }

    public static long[] OnNfcPushMessageCompleted(long key) { return workflow(key).show("nfc", "written: " + workflow(key).nfcText); }

    public static long[] SetNFCMessageComplete(long key) {
        workflow(key).completeRecords("nfc", "no records");
        long[] changes = workflow(key).pendingActions;
        workflow(key).pendingActions = null;
        return changes;
    }

    /** The app's device facts (DeviceInfoCollector, key and value pairs): how many, and the model. */
    static String deviceInfo() throws Exception {
        Object settings = appMethod("AppSettings", "getInstance").invoke(null);
        String[] facts = (String[]) appMethod("DeviceInfoCollector", "collect", settings.getClass()).invoke(null, settings);
        String model = "";
        for (int i = 0; i + 1 < facts.length; i += 2)
            if (facts[i].equals("model"))
                model = facts[i + 1];
        return facts.length / 2 + " facts, model " + model;
    }

    // ---- styles and per-node information
    static final int STYLE_CAPTION = 150, STYLE_TOOLTIP = 151;

    /** Style kinds 16 (text or pen colour) and 18 (background or fill), as "pen #RRGGBB" and "fill #RRGGBB" in a control's text. */
    public static boolean GetHasStyleValueColor(long key, long handle, int kind, int[] rgb) {
        Solution.Control c = workflow(key).solution.findControl(handle);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile((kind == 16 ? "pen" : "fill") + " #(\\p{XDigit}{6})").matcher(c != null ? c.text : "");
        if ((kind != 16 && kind != 18) || !m.find())
            return false;
        int color = Integer.parseInt(m.group(1), 16);
        rgb[0] = color >> 16;
        rgb[1] = (color >> 8) & 0xFF;
        rgb[2] = color & 0xFF;
        return true;
    }

    public static boolean GetHasStyleValueBool(long key, long handle, int kind, boolean[] value) { return false; }

    public static boolean GetHasStyleValueLong(long key, long handle, int kind, long[] value) { return false; }

    /** Style kind 150, the caption: an edit field's hint, a check box's label. */
    public static String GetHasStyleValueText(long key, long handle, int kind) {
        Solution.Control table = workflow(key).tableOf(handle);
        if (table != null)
            return kind == STYLE_CAPTION && Workflow.column(handle) >= 0 ? table.options[Workflow.column(handle)] : null;
        Solution.Control c = workflow(key).solution.findControl(handle);
        if (kind == STYLE_TOOLTIP && c != null && c.kind == Solution.KIND_CELL)
            return c.text.split("\\|").length > 1 ? c.text.split("\\|")[1] : null;
        return kind == STYLE_CAPTION && c != null && c.name != null ? c.text : null;
    }

    public static boolean GetStyleValueBool(long key, long handle, int kind) { return false; }

    public static boolean HasDesignStyleValue(long designData, int kind) { return false; }

    public static boolean GetTopLevelControlMargin(long key, long handle, int[] margins) { return false; }

    public static boolean GetPaddingRect(long key, long handle, int[] rect) { return false; }

    public static boolean GetCurrentPageHideKeyboard(long key) { return false; }

    public static long[] GetCurrentPageTablesToScroll(long key) { return null; }

    public static String GetExternalInfoToSerialize(long key, long handle, String name) {
        return workflow(key).externalInfo.get(handle + "/" + name);
    }

    public static boolean SetExternalInfoToSerialize(long key, long handle, String name, String value) {
        workflow(key).externalInfo.put(handle + "/" + name, value);
        return true;
    }

    public static long LoadInstanceDataInfo(long key, long id) {
        Long value = workflow(key).instanceInfo.get(id);
        return value != null ? value : 0;
    }

    public static boolean SaveInstanceDataInfo(long key, long value, long id) {
        workflow(key).instanceInfo.put(id, value);
        return true;
    }

    public static long LoadFocusedInstanceDataInfo(long key) { return LoadInstanceDataInfo(key, -1); }

    public static boolean SaveFocusedInstanceDataInfo(long key, long handle) { return SaveInstanceDataInfo(key, handle, -1); }
}
