// Part of the engine stand-in (the native engine cannot be had): one running solution, its pages,
// values and the arrays the Java side reads. Array formats: stubs/README.md.
package com.jalnolix.mobiletogether.stubs.core;

import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Workflow {
    /** Codes of the (code, value) pairs of a change or action list. */
    static final long CHANGED = 1, SHOW_PAGE = 2, END = 3, PAGE_BACK = 4, MESSAGE = 5, MINIMIZE = 6, SHOW_SUBPAGE = 7,
            CLOSE_SUBPAGE = 8, QUERY_PRODUCTS = 9, QUERY_PURCHASES = 10, PURCHASE = 11, FULL_SCREEN = 12, SPEAK = 13,
            READ_CONTACTS = 14, READ_CALENDAR = 15, OPEN_FILE = 16, SAVE_FILE = 17, DOWNLOAD_FILE = 18, START_NFC = 19, PLAY_AUDIO = 20, WRITE_NFC = 21,
            SHOW_PAGE_VIA_SUBMIT = 22, SUBMIT_AND_EXIT = 23, SAVE_AND_EXIT = 24, WAIT_CURSOR = 25, PLAY_VIDEO = 26, RECORD_AUDIO = 27;
    /** Contacts read: all of them (2) or one (1); their given and family names, phone numbers and e-mail addresses. */
    static final long CONTACTS_ALL = 2, CONTACTS_ONE = 1;
    static final long[] CONTACT_COLUMNS = { 12, 14, 26, 28 };
    static final int MARGIN = 16, SPACING = 8;
    private static final Pattern FIELD = Pattern.compile("\\{(\\w+)\\}");

    final long key;
    final String serverName;
    final String filePath;
    final Engine.Server server;
    Solution solution;
    Solution.Page current;
    /** The tab of the page shown that the app focused last. */
    int focusedTab;
    /** A sub-page asked for by a button, then the one shown in its dialog. */
    Solution.Page pendingSubpage, subpage;
    final ArrayDeque<Solution.Page> history = new ArrayDeque<>();
    final Map<String, String> values = new HashMap<>();
    final Map<String, String> pushData = new HashMap<>();
    final Map<String, String> externalInfo = new HashMap<>();
    final Map<Long, Long> instanceInfo = new HashMap<>();
    String stateInfo = "";
    int errorId;
    String errorString = "";
    String message = "";
    long[] pendingActions;
    /** What a device action asked for. */
    String speechText = "", speechLanguage = "", contactId = "", defaultFileName = "", fileToOpen = "", audioUrl = "", nfcText = "",
            videoUrl = "", recordingName = "";
    /** The control whose action plays the video; how long a recording takes. */
    long videoInstance, recordingMillis;
    /** A value that an "async" button sets during the next layout of the page, outside an event. */
    String[] duringLayout;
    String[] calendars = new String[0], fileFilter = new String[0];
    byte[] contentToSave = new byte[0];
    /** Contacts or events read so far, each a list of its fields. */
    final List<List<String>> records = new ArrayList<>();
    /** Whether calendar fields belong to an event (else to its calendar, and are not shown). */
    boolean eventOpen;
    /** Changes made outside an event (store answers), for GetAsyncInstanceDataChanges. */
    long[] asyncChanges;
    /** The images of image controls, fetched from the server once; the one shown full screen. */
    final Map<Long, byte[]> images = new HashMap<>();
    byte[] fullScreenImage;
    /** The products a button asked the store about, or the one it buys. */
    String[] productIds = new String[0];
    /** Set by a "fail" button: the next page request fails with it. */
    private String failure;
    /** The page the Submit button goes to, loaded by GetNextPageCountViaSubmit. */
    long submitTarget;
    /** The wait cursor's text, and how long the next HandleActions takes. */
    String waitText = "";
    long waitMillis;
    /** Values kept by "save and exit", by server and solution, for the solution's next start (which takes them). */
    static final Map<String, Map<String, String>> saved = new HashMap<>();

    Workflow(long key, String serverName, String filePath, Engine.Server server) {
        this.key = key;
        this.serverName = serverName;
        this.filePath = filePath;
        this.server = server;
    }

    boolean loadFirstPage() throws Exception {
        Object[] error = new Object[2];
        String text = Engine.request(key, server, "GET", "/designfile?path=" + URLEncoder.encode(filePath, "UTF-8"), null, error);
        if (text == null) {
            // A solution file that is gone from the server (404) has an error of its own, after which the app may remove it from its list.
            boolean gone = (Integer) error[0] == Engine.ERROR_DESIGN_FILE_MISSING;
            errorId = gone ? Engine.ERROR_SOLUTION_GONE : (Integer) error[0];
            errorString = gone ? "The server no longer has the solution " + filePath + "." : (String) error[1];
            return false;
        }
        try {
            solution = Solution.parse(text);
        } catch (IllegalArgumentException e) {
            errorId = Engine.ERROR_DESIGN_FILE_MISSING;
            errorString = filePath + ": " + e.getMessage();
            return false;
        }
        errorId = 0;
        errorString = "";
        history.clear();
        current = solution.pages.get(0);
        values.putAll(saved.getOrDefault(serverName + filePath, Map.of()));
        saved.remove(serverName + filePath);
        return true;
    }

    /** The page shown: an open sub-page in place, else the current page. */
    Solution.Page page() {
        return subpage != null && subpage.inplace ? subpage : current;
    }

    boolean goToPage(long pageHandle) {
        if (failure != null) {
            errorId = Engine.ERROR_SOLUTION_RESTART;
            errorString = failure;
            failure = null;
            return false;
        }
        Solution.Page target = solution.findPage(pageHandle);
        if (target == null) {
            errorId = Engine.ERROR_DESIGN_FILE_MISSING;
            errorString = "no page " + pageHandle;
            return false;
        }
        history.push(current);
        current = target;
        focusedTab = 0;
        if (subpage != null && subpage.inplace)
            subpage = null;
        return true;
    }

    long openSubpage() {
        subpage = pendingSubpage;
        pendingSubpage = null;
        return subpage != null ? subpage.handle : 0;
    }

    long[] takeActions() {
        long[] actions = pendingActions;
        pendingActions = null;
        return actions;
    }

    Solution.Control control(long handle) {
        Solution.Control c = solution.findControl(handle);
        if (c == null)
            throw new IllegalArgumentException("no control " + handle);
        return c;
    }

    long[] children(long handle) {
        Solution.Page page = solution.findPage(handle);
        if (page == null)
            return new long[0];
        long[] handles = new long[page.controls.size()];
        for (int i = 0; i < handles.length; i++)
            handles[i] = page.controls.get(i).handle;
        return handles;
    }

    long parent(long handle) {
        Solution.Control c = solution.findControl(handle);
        return c != null ? c.page.handle : 0;
    }

    int kind(long handle) {
        if (tableOf(handle) != null)
            return column(handle) < 0 ? 0 : part(handle) < 10 ? Solution.KIND_LABEL : Solution.KIND_EDIT;
        if (solution.findPage(handle) != null)
            return Solution.KIND_PAGE;
        Solution.Control c = solution.findControl(handle);
        return c != null ? c.kind : 0;
    }

    String name(long handle) {
        Solution.Page page = solution.findPage(handle);
        if (page != null)
            return page.name;
        Solution.Control c = solution.findControl(handle);
        return c != null && c.name != null ? c.name : "";
    }

    String value(long handle) {
        Solution.Control c = control(handle);
        String v = c.name != null ? values.get(c.name) : null;
        return v != null ? v : "";
    }

    /** A control's text: the value of an input, else its text with {name} fields filled in. */
    String text(long handle) {
        Solution.Control table = tableOf(handle);
        if (table != null) {
            int column = column(handle);
            Row row = rowOf(handle);
            return column < 0 ? "" : row == null ? table.options[column] : row.values[column] != null ? row.values[column] : "";
        }
        Solution.Page page = solution.findPage(handle);
        if (page != null)
            return page.name;
        Solution.Control c = control(handle);
        return c.name != null ? value(handle) : text(c.kind == Solution.KIND_CELL ? c.text.split("\\|")[0] : c.text);
    }

    /** The template with {name} fields filled in. */
    String text(String template) {
        Matcher m = FIELD.matcher(template);
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            String v = values.get(m.group(1));
            m.appendReplacement(text, Matcher.quoteReplacement(v != null ? v : ""));
        }
        m.appendTail(text);
        return text.toString();
    }

    /** A radio button is on when its group's value is its text. */
    boolean isOn(long handle) {
        Solution.Control c = control(handle);
        return c.kind == Solution.KIND_RADIO ? c.text.equals(values.get(c.name)) : "true".equals(value(handle));
    }

    /** Stores an input's value (a radio button: its text for its group); the change list names the
     * controls whose text shows it and the other radio buttons of the group. */
    long[] setValue(long handle, String value) {
        Row row = rowOf(handle);
        if (row != null && column(handle) >= 0) {
            row.values[column(handle)] = value;
            return new long[0];
        }
        Solution.Control c = control(handle);
        values.put(c.name, c.kind == Solution.KIND_RADIO ? c.text : value);
        return changesFor(c.name, c);
    }

    /** The controls that show the value of that name: labels naming it, the other radio buttons of its group. */
    long[] changesFor(String name, Solution.Control source) {
        List<Long> changes = new ArrayList<>();
        for (Solution.Page page : solution.pages)
            for (Solution.Control other : page.controls)
                if (other.text.contains("{" + name + "}") || other.kind == Solution.KIND_RADIO && other != source && name.equals(other.name)) {
                    changes.add(CHANGED);
                    changes.add(other.handle);
                }
        return toArray(changes);
    }

    boolean addField(String value) {
        if (records.isEmpty())
            return false;
        records.get(records.size() - 1).add(value);
        return true;
    }

    /** The records read become the value of that name, a line each; the next HandleActions shows them. */
    boolean completeRecords(String name, String none) {
        List<String> lines = new ArrayList<>();
        for (List<String> record : records)
            lines.add(String.join(" ", record));
        records.clear();
        pendingActions = show(name, lines.isEmpty() ? none : String.join("\n", lines));
        return true;
    }

    /** Counts an event in the value of that name. */
    long[] count(String name) {
        return show(name, String.valueOf(Integer.parseInt(values.getOrDefault(name, "0")) + 1));
    }

    /** Sets a value that labels show, as a store answer or a push message does. */
    long[] show(String name, String value) {
        values.put(name, value);
        return changesFor(name, null);
    }

    /** A button's action. */
    long[] press(long handle) {
        return run(control(handle).action, handle);
    }

    /** The first required field of the page shown that is empty, or null. */
    Solution.Control missingField() {
        for (Solution.Control c : page().controls)
            if (c.required && value(c.handle).isEmpty())
                return c;
        return null;
    }

    /** The page's Submit button: its action, a page it goes to loaded by GetNextPageCountViaSubmit. */
    long[] submit() {
        long[] result = run(page().submit, 0);
        if (result.length == 2 && result[0] == SHOW_PAGE) {
            submitTarget = result[1];
            result[0] = SHOW_PAGE_VIA_SUBMIT;
        }
        return result;
    }

    /** Sends the values to the server, which keeps them in a file, or keeps them for the solution's next start;
     * the message (informational id 1, or the error) says which. */
    long exit(boolean submit) throws Exception {
        StringBuilder data = new StringBuilder(filePath);
        new java.util.TreeMap<>(values).forEach((name, value) -> data.append('\n').append(name).append('=').append(value));
        Object[] error = { 1, submit ? "The data were sent to the server." : "The data were saved for the next start." };
        if (submit)
            Engine.request(key, server, "POST", "/submit", data.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), error);
        else
            saved.put(serverName + filePath, new HashMap<>(values));
        errorId = (Integer) error[0];
        errorString = (String) error[1];
        return errorId == 1 ? 1 : 0;
    }

    /** A button or the page's Submit button: checks the page's required fields, then goes where its action says. */
    long[] run(String action, long handle) {
        action = action != null ? action : "";
        if (action.equals("submit and exit") || action.equals("save and exit"))
            return new long[] { action.startsWith("submit") ? SUBMIT_AND_EXIT : SAVE_AND_EXIT, 0 };
        if (action.startsWith("page ")) {
            Solution.Control missing = missingField();
            if (missing != null) {
                message = "Please fill in " + missing.name + ".";
                return new long[] { MESSAGE, missing.handle };
            }
            Solution.Page target = solution.findPage(action.substring(5).trim());
            if (target == null) {
                message = "There is no page " + action.substring(5).trim() + ".";
                return new long[] { MESSAGE, handle };
            }
            return new long[] { SHOW_PAGE, target.handle };
        }
        if (action.startsWith("subpage ")) {
            pendingSubpage = solution.findPage(action.substring(8).trim());
            return pendingSubpage != null ? new long[] { SHOW_SUBPAGE, pendingSubpage.handle } : new long[0];
        }
        if (action.startsWith("fail ")) {
            failure = action.substring(5).trim();
            return new long[] { SHOW_PAGE, current.handle };
        }
        if (action.startsWith("products ") || action.startsWith("buy ")) {
            productIds = action.substring(action.indexOf(' ') + 1).trim().split("\\|");
            return new long[] { action.startsWith("buy ") ? PURCHASE : QUERY_PRODUCTS, 0 };
        }
        if (action.equals("fullscreen")) {
            fullScreenImage = image(handle);
            return new long[] { FULL_SCREEN, handle };
        }
        if (action.startsWith("speak ")) {
            String[] textAndLanguage = action.substring(6).split("\\|", 2);
            speechText = text(textAndLanguage[0].trim());
            speechLanguage = textAndLanguage.length > 1 ? textAndLanguage[1].trim() : "";
            return new long[] { SPEAK, 0 };
        }
        if (action.equals("contacts") || action.startsWith("contact ")) {
            contactId = action.equals("contacts") ? "" : action.substring(8).trim();
            long[] program = new long[3 + CONTACT_COLUMNS.length];
            program[0] = READ_CONTACTS;
            program[1] = contactId.isEmpty() ? CONTACTS_ALL : CONTACTS_ONE;
            program[2] = CONTACT_COLUMNS.length;
            System.arraycopy(CONTACT_COLUMNS, 0, program, 3, CONTACT_COLUMNS.length);
            return program;
        }
        if (action.startsWith("calendar")) {
            String names = action.substring(8).trim();
            calendars = names.isEmpty() ? new String[0] : names.split("\\|");
            return new long[] { READ_CALENDAR, 0 };
        }
        if (action.startsWith("open ")) {
            fileFilter = action.substring(5).trim().split("\\|");
            return new long[] { OPEN_FILE, 0 };
        }
        if (action.startsWith("save ")) {
            String[] nameAndText = action.substring(5).trim().split("\\s+", 2);
            defaultFileName = nameAndText[0];
            contentToSave = text(nameAndText.length > 1 ? nameAndText[1] : "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            return new long[] { SAVE_FILE, 0 };
        }
        if (action.startsWith("download ")) {
            defaultFileName = action.substring(9).trim();
            fileToOpen = Engine.url(server, "/files/" + defaultFileName);
            return new long[] { DOWNLOAD_FILE, 0 };
        }
        if (action.matches("video \\d")) {
            try {
                Object[] result = (Object[]) Engine.appMethod("MobileTogetherActivity", "MakeVideoCallback", long.class, int.class)
                        .invoke(null, videoInstance, Integer.parseInt(action.substring(6)));
                return show("video", result[0] != null ? (String) result[0] : "ok " + result[1]);
            } catch (ReflectiveOperationException e) {
                return show("video", e.toString());
            }
        }
        if (action.startsWith("video ")) {
            videoUrl = Engine.url(server, "/files/" + action.substring(6).trim());
            videoInstance = handle;
            return new long[] { PLAY_VIDEO, handle };
        }
        if (action.startsWith("record ")) {
            String[] nameAndMillis = action.substring(7).split("\\|", 2);
            recordingName = nameAndMillis[0].trim();
            recordingMillis = Long.parseLong(nameAndMillis[1].trim());
            return new long[] { RECORD_AUDIO, 0 };
        }
        if (action.startsWith("async ")) {
            duringLayout = action.substring(6).split("\\|", 2);
            return new long[] { PAGE_BACK, page().handle };
        }
        if (action.startsWith("play ")) {
            audioUrl = Engine.url(server, "/files/" + action.substring(5).trim());
            return new long[] { PLAY_AUDIO, 1 };
        }
        if (action.startsWith("audio ")) {
            try {
                Object[] result = (Object[]) Engine.appMethod("MobileTogetherActivity", "MakeAudioCallback", int.class, int.class)
                        .invoke(null, 1, Integer.parseInt(action.substring(6).trim()));
                return show("audio", result[0] != null ? (String) result[0] : "ok " + result[1]);
            } catch (ReflectiveOperationException e) {
                return show("audio", e.toString());
            }
        }
        if (action.startsWith("nfcwrite ")) {
            nfcText = text(action.substring(9).trim());
            return new long[] { WRITE_NFC, 0 };
        }
        if (action.equals("nfc"))
            return new long[] { START_NFC, 0 };
        if (action.equals("deviceinfo")) {
            try {
                return show("device", Engine.deviceInfo());
            } catch (Exception e) {
                return show("device", e.toString());
            }
        }
        if (action.equals("purchases"))
            return new long[] { QUERY_PURCHASES, 0 };
        if (action.equals("close"))
            return new long[] { CLOSE_SUBPAGE, 0 };
        if (action.startsWith("wait ")) {
            String[] textAndMillis = action.substring(5).split("\\|", 2);
            waitText = text(textAndMillis[0].trim());
            waitMillis = Long.parseLong(textAndMillis[1].trim());
            return new long[] { WAIT_CURSOR, 0 };
        }
        if (action.equals("back"))
            return back();
        if (action.equals("end"))
            return new long[] { END, 0 };
        return new long[0];
    }

    /** An image control's file (its text) from the server's files; null when it cannot be had. */
    byte[] image(long handle) {
        if (!images.containsKey(handle)) {
            try {
                Object[] error = new Object[2];
                String file = URLEncoder.encode(control(handle).text.trim(), "UTF-8");
                images.put(handle, Engine.request(key, server, "GET", "/files/" + file, null, error) != null ? Engine.lastBody : null);
            } catch (Exception e) {
                images.put(handle, null);
            }
        }
        return images.get(handle);
    }

    /** Back closes an open sub-page, goes to the page before, or on the first page leaves the solution running. */
    long[] back() {
        if (subpage != null)
            return new long[] { CLOSE_SUBPAGE, 0 };
        if (history.isEmpty())
            return new long[] { MINIMIZE, 0 };
        current = history.pop();
        focusedTab = 0;
        return new long[] { PAGE_BACK, current.handle };
    }

    // ---- repeating tables: their rows are made at run time, with handles apart from the file's
    /** Handles of a table's run-time parts: ROWS + table * TABLE_SPAN + part, where a part is 1 + a
     * column for a header, 10 * a row's serial number (plus 1 + a column for its cells), or PLUS. */
    static final long ROWS = 10_000_000, TABLE_SPAN = 100_000, PLUS = 99_999, LOADER = 99_998, WIDE = 99_997, SCROLL_HEIGHT = 200;

    static final class Row {
        final long handle;
        final String[] values;

        Row(long handle, String[] values) {
            this.handle = handle;
            this.values = values;
        }
    }

    private final Map<Long, List<Row>> tableRows = new HashMap<>();
    /** How many rows of a long table are loaded. */
    private final Map<Long, Integer> loaded = new HashMap<>();
    private long nextRowSerial = 1;

    /** The rows of a table, made from the file's rows the first time. */
    List<Row> rows(Solution.Control table) {
        return tableRows.computeIfAbsent(table.handle, t -> {
            List<Row> rows = new ArrayList<>();
            for (String[] values : table.rows)
                rows.add(newRow(table, values.clone()));
            return rows;
        });
    }

    private Row newRow(Solution.Control table, String[] values) {
        return new Row(partHandle(table, 10 * nextRowSerial++), values);
    }

    static long partHandle(Solution.Control table, long part) {
        return ROWS + table.handle * TABLE_SPAN + part;
    }

    /** The rows shown: all, or of a long table the chunks loaded so far. */
    List<Row> shownRows(Solution.Control table) {
        List<Row> rows = rows(table);
        return table.chunk == 0 ? rows : rows.subList(0, Math.min(rows.size(), loaded.getOrDefault(table.handle, table.chunk)));
    }

    /** The next chunk of a long table; the page is built again. */
    long[] loadNextChunk(long loader) {
        Solution.Control table = tableOf(loader);
        loaded.put(table.handle, shownRows(table).size() + table.chunk);
        return new long[] { PAGE_BACK, current.handle };
    }

    /** The long table of a page, which scrolls in an area of its own with a loader after its rows. */
    Solution.Control longTable(Solution.Page page) {
        for (Solution.Control c : page.controls)
            if (c.kind == Solution.KIND_TABLE && c.chunk > 0)
                return c;
        return null;
    }

    /** The table a run-time handle belongs to, or null for a handle of the file. */
    Solution.Control tableOf(long handle) {
        return handle >= ROWS ? solution.findControl((handle - ROWS) / TABLE_SPAN) : null;
    }

    static long part(long handle) {
        return (handle - ROWS) % TABLE_SPAN;
    }

    /** The row of a row handle or of one of its cells. */
    Row rowOf(long handle) {
        Solution.Control table = tableOf(handle);
        if (table != null && part(handle) >= 10 && part(handle) != PLUS)
            for (Row row : rows(table))
                if (handle >= row.handle && handle < row.handle + 10)
                    return row;
        return null;
    }

    /** The column of a header or cell handle, -1 for a row or the + button. */
    static int column(long handle) {
        long part = part(handle);
        return part == PLUS || part % 10 == 0 ? -1 : (int) (part % 10) - 1;
    }

    /** Adds a row after the last; the page is built again. */
    long[] appendRow(long plus) {
        Solution.Control table = tableOf(plus);
        rows(table).add(newRow(table, new String[table.options.length]));
        return new long[] { PAGE_BACK, current.handle };
    }

    /** A swiped row's last column takes the table's mark for that direction. */
    long[] swipe(long rowHandle, boolean left) {
        Solution.Control table = tableOf(rowHandle);
        Row row = rowOf(rowHandle);
        int last = table.options.length - 1;
        row.values[last] = left ? table.swipeLeft : table.swipeRight;
        return new long[] { CHANGED, row.handle + 1 + last };
    }

    /** A dragged row goes before the row it was dropped on (0: to the end); the page is built again. */
    long[] move(long rowHandle, long beforeHandle) {
        List<Row> rows = rows(tableOf(rowHandle));
        Row row = rowOf(rowHandle);
        rows.remove(row);
        Row before = beforeHandle != 0 ? rowOf(beforeHandle) : null;
        rows.add(before != null ? rows.indexOf(before) : rows.size(), row);
        return new long[] { PAGE_BACK, current.handle };
    }

    long[] deleteRow(long rowHandle) {
        Solution.Control table = tableOf(rowHandle);
        rows(table).remove(rowOf(rowHandle));
        return new long[] { PAGE_BACK, current.handle };
    }

    /** The page as one table (format 7.1 of the engine contract): a control a row in one column, a
     * repeating table as a header row of its column names and a row group for each of its rows. */
    long[] tableInfos(long table) {
        Solution.Page page = solution.findPage(table);
        long columns = 1;
        boolean repeating = false, wide = false;
        for (Solution.Control c : page.controls)
            if (c.kind == Solution.KIND_TABLE) {
                columns = Math.max(columns, c.options.length);
                repeating = true;
                wide |= c.wide;
            }
        List<Long> rows = new ArrayList<>();
        long rowCount = 0;
        // A new layout forgets the control that the last click was for (instance information 1).
        instanceInfo.remove(1L);
        Solution.Control longTable = longTable(page);
        for (Solution.Control c : page.controls) {
            if (c == longTable) {
                // A row that opens the scroll area (-2, no view), then the loaded rows, the last closing it (-3).
                rows.addAll(List.of(0L, 0L, -2L, c.handle, 3L));
                for (long col = 1; col < columns; col++)
                    rows.add(-1L);
                List<Row> shown = shownRows(c);
                for (int r = 0; r < shown.size(); r++) {
                    rows.addAll(List.of(shown.get(r).handle, 1L));
                    for (long col = 0; col < columns; col++)
                        rows.addAll(col < c.options.length ? List.of(col == 0 && r == shown.size() - 1 ? -3L : 0L, shown.get(r).handle + 1 + col, 1L) : List.of(-1L));
                }
                rowCount += 1 + shown.size();
                continue;
            }
            if (c.kind != Solution.KIND_TABLE) {
                rows.addAll(List.of(0L, 0L, 0L, c.handle, 1L));
                for (long col = 1; col < columns; col++)
                    rows.add(-1L);
                rowCount++;
                continue;
            }
            // A wide table's header row puts the page into a sideways scroll area (bound to the table's part WIDE).
            List<Long> header = new ArrayList<>(List.of(0L, c.wide ? partHandle(c, WIDE) : 0L));
            List<List<Long>> groups = new ArrayList<>();
            for (Row row : rows(c))
                groups.add(new ArrayList<>(List.of(row.handle, 0L)));
            for (long col = 0; col < columns; col++) {
                boolean used = col < c.options.length;
                header.addAll(used ? List.of(0L, partHandle(c, 1 + col), 1L) : List.of(-1L));
                for (int r = 0; r < groups.size(); r++)
                    groups.get(r).addAll(used ? List.of(0L, rows(c).get(r).handle + 1 + col, 1L) : List.of(-1L));
            }
            rows.addAll(header);
            groups.forEach(rows::addAll);
            rowCount += 1 + groups.size();
        }
        // A page with a repeating table keeps room for the + and - buttons (top-aligned block).
        boolean more = longTable != null && shownRows(longTable).size() < rows(longTable).size();
        List<Long> info = new ArrayList<>(List.of(longTable != null ? longTable.handle : table, 0L,
                more ? partHandle(longTable, LOADER) : 0L, 0L, wide ? 1L : 0L, 0L, 1L, 0L, repeating ? 1L : 0L, rowCount, columns, 0L));
        info.addAll(rows);
        info.add(0L);
        return toArray(info);
    }

    /** The controls stacked from top to bottom at the heights the app measured (format 7.2); a
     * repeating table's columns share the width, its rows (a row group) are laid out inside each row,
     * and its + button follows the last row. */
    long[] tableLayout(long table, long width, long buttonSize, long[] sizes) throws ReflectiveOperationException {
        if (duringLayout != null) {
            // The value arrives while the page is laid out: the app is told at once, from within the layout.
            asyncChanges = show(duringLayout[0], duringLayout[1]);
            duringLayout = null;
            Engine.appMethod("MobileTogetherActivity", "AsyncProcessInstanceDataChanges", boolean.class).invoke(null, false);
        }
        Map<Long, Long> heights = new HashMap<>();
        for (int i = 0; i + 2 < sizes.length; i += 3)
            heights.put(sizes[i + 2], sizes[i + 1]);
        Solution.Page page = solution.findPage(table);
        List<Long> items = new ArrayList<>(), grid = new ArrayList<>();
        long y = MARGIN, gridCells = 0, contentWidth = width;
        for (Solution.Control c : page.controls) {
            if (c == longTable(page)) {
                // The scroll area on the page; inside it the rows from its top, then the loader.
                items.addAll(List.of(c.handle, 0L, 0L, 0L, (long) MARGIN, y, width - MARGIN, y + SCROLL_HEIGHT, -1L));
                long rowWidth = width - 2 * MARGIN - buttonSize, inner = 0;
                for (Row row : shownRows(c))
                    inner += rowItems(items, c, row, heights, columnLefts(c, 0, rowWidth), rowWidth);
                long loader = partHandle(c, LOADER);
                items.addAll(List.of(loader, 0L, 0L, 0L, 0L, inner, width - 2 * MARGIN, inner + heights.getOrDefault(loader, 0L), -1L));
                y += SCROLL_HEIGHT + SPACING;
                continue;
            }
            if (c.kind != Solution.KIND_TABLE) {
                long h = heights.getOrDefault(c.handle, 0L);
                // Text wraps at the page's width: the app measures it there.
                long[] size = { c.handle, width - 2 * MARGIN, 0, 0 };
                if ((c.kind == Solution.KIND_LABEL || c.kind == Solution.KIND_CELL) && (Boolean) Engine.appMethod("MobileTogetherActivity", "GetSizeForConstrainedWidth", long[].class).invoke(null, size))
                    h = size[3];
                // A drawn cell gets its border and fill (grid lines).
                int[] fill = new int[3];
                if (c.kind == Solution.KIND_CELL) {
                    grid.addAll(List.of((long) MARGIN, y, width - MARGIN, y + h, gridCells++, 0L, c.handle, 0L));
                    grid.addAll(Engine.GetHasStyleValueColor(key, c.handle, 18, fill) ? List.of(1L, (long) fill[0], (long) fill[1], (long) fill[2]) : List.of(-1L));
                }
                items.addAll(List.of(c.handle, 0L, 0L, 0L, (long) MARGIN, y, width - MARGIN, y + h, -1L));
                y += h + SPACING;
                continue;
            }
            long[] lefts = columnLefts(c, MARGIN, width - 2 * MARGIN);
            long headerHeight = 0, rowWidth = Math.max(width, lefts[lefts.length - 1] + MARGIN);
            contentWidth = Math.max(contentWidth, rowWidth + buttonSize);
            for (int col = 0; col < c.options.length; col++) {
                long header = partHandle(c, 1 + col);
                headerHeight = Math.max(headerHeight, heights.getOrDefault(header, 0L));
                items.addAll(List.of(header, 0L, 0L, 0L, lefts[col], y, lefts[col + 1], y + heights.getOrDefault(header, 0L), -1L));
            }
            y += headerHeight + SPACING;
            long groupTop = y;
            for (Row row : rows(c))
                y += rowItems(items, c, row, heights, lefts, rowWidth);
            items.addAll(List.of(0L, c.handle, 0L, 0L, 0L, groupTop, width, y));
            long plus = partHandle(c, PLUS);
            items.addAll(List.of(plus, 0L, 22L, 0L, 0L, y, width, y + heights.getOrDefault(plus, 48L), -1L));
            y += 48 + SPACING;
        }
        List<Long> result = new ArrayList<>(List.of(0L, table, 0L, 3L, 0L, 0L, 0L, contentWidth, y + MARGIN, -1L));
        result.addAll(items);
        result.set(0, (long) result.size());
        result.addAll(List.of(999L, 0L, 999L, 0L, 999L, gridCells));
        result.addAll(grid);
        result.add(999L);
        return toArray(result);
    }

    /** A row's cells side by side from the left, inside the row, and the row itself (position 22); returns its height. */
    private static long rowItems(List<Long> items, Solution.Control table, Row row, Map<Long, Long> heights, long[] lefts, long rowWidth) {
        long rowHeight = 0;
        for (int col = 0; col < table.options.length; col++) {
            long h = heights.getOrDefault(row.handle + 1 + col, 0L);
            rowHeight = Math.max(rowHeight, h);
            items.addAll(List.of(row.handle + 1 + col, 0L, 0L, 0L, lefts[col], 0L, lefts[col + 1], h, -1L));
        }
        items.addAll(List.of(row.handle, 0L, 22L, 0L, 0L, 0L, rowWidth, rowHeight, -1L));
        return rowHeight;
    }

    /** Where a table's columns begin, from left, and where the last ends: equal shares of the width,
     * or for a wide table as wide as the widest of their header and cells needs on one line (the
     * app's getRecalcMinSizes_WrapContentAutoSize), with spacing on both sides. */
    private long[] columnLefts(Solution.Control table, long left, long width) throws ReflectiveOperationException {
        int n = table.options.length;
        List<Row> rows = rows(table);
        long[] keys = new long[n * (1 + rows.size())];
        for (int col = 0; col < n; col++) {
            keys[col] = partHandle(table, 1 + col);
            for (int r = 0; r < rows.size(); r++)
                keys[n * (1 + r) + col] = rows.get(r).handle + 1 + col;
        }
        long[] widths = table.wide ? (long[]) Engine.appMethod("MobileTogetherActivity", "getRecalcMinSizes_WrapContentAutoSize", long[].class, float.class)
                .invoke(null, keys, (float) n) : null;
        long[] lefts = new long[n + 1];
        lefts[0] = left;
        for (int col = 0; col < n; col++) {
            long w = widths != null ? 0 : width / n;
            for (int k = col; widths != null && k < keys.length; k += n)
                w = Math.max(w, widths[k] + 2 * SPACING);
            lefts[col + 1] = lefts[col] + w;
        }
        return lefts;
    }

    private static long[] toArray(List<Long> list) {
        long[] a = new long[list.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = list.get(i);
        return a;
    }
}
