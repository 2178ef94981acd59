// Part of the engine stand-in (the native engine cannot be had): a solution file, parsed.
// The file format is written down in stubs/README.md.
package com.jalnolix.mobiletogether.stubs.core;

import java.util.ArrayList;
import java.util.List;

final class Solution {
    /** Kind numbers of the engine stand-in (stubs/README.md). */
    static final int KIND_LABEL = 1, KIND_EDIT = 2, KIND_SPACE = 3, KIND_BUTTON = 4, KIND_CHECK = 5,
            KIND_MULTICOMBO = 6, KIND_COMBO = 7, KIND_IMAGE = 8, KIND_SIGNATURE = 9, KIND_MAP = 10, KIND_DATE = 11, KIND_TIME = 12, KIND_SLIDER = 13, KIND_RADIO = 14,
            KIND_SWITCH = 15, KIND_TABLE = 16, KIND_CELL = 17, KIND_PAGE = 20;

    static final class Control {
        long handle;
        int kind;
        String name;
        String text = "";
        String[] options = new String[0];
        String action;
        boolean required;
        Page page;
        /** A map's markers: latitude, longitude, title, snippet. */
        final List<String[]> markers = new ArrayList<>();
        /** A repeating table's rows as the file gives them, a value for each column. */
        final List<String[]> rows = new ArrayList<>();
        /** What a left and a right swipe write into a row's last column (null: no such swipe); whether rows can be dragged. */
        String swipeLeft, swipeRight;
        boolean drag;
        /** Whether the columns are as wide as their cells need, the page scrolling sideways when they are wider than it. */
        boolean wide;
        /** Rows shown at first and added by each load of a long table (0: all at once). */
        int chunk;
    }

    static final class Page {
        long handle;
        String name;
        final List<Control> controls = new ArrayList<>();
        /** The page shown with this one as its tab (null: a page of its own). */
        Page owner;
        /** Opened as a sub-page, it shows in place of the page under it instead of in a dialog. */
        boolean inplace;
        /** The action of the page's Submit button (null: none); whether it has a Refresh button. */
        String submit;
        boolean refresh;
        /** Whether the page is loaded again when it shows again after another screen covered it. */
        boolean reload;
    }

    String description = "";
    final List<Page> pages = new ArrayList<>();

    static Solution parse(String text) {
        Solution solution = new Solution();
        Page page = null;
        long nextHandle = 100;
        int lineNumber = 0;
        for (String raw : text.split("\n")) {
            lineNumber++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] kindAndRest = line.split("\\s+", 2);
            String kind = kindAndRest[0];
            String rest = kindAndRest.length > 1 ? kindAndRest[1].trim() : "";
            if (kind.equals("description")) {
                solution.description = rest;
                continue;
            }
            if (kind.equals("page") || kind.equals("tab")) {
                if (kind.equals("tab") && page == null)
                    throw new IllegalArgumentException("line " + lineNumber + ": a tab needs a page before it");
                Page owner = kind.equals("tab") ? (page.owner != null ? page.owner : page) : null;
                page = new Page();
                page.owner = owner;
                page.handle = 10 + solution.pages.size();
                page.inplace = kind.equals("page") && rest.endsWith(" inplace");
                page.name = page.inplace ? rest.substring(0, rest.length() - 8).trim() : rest;
                solution.pages.add(page);
                continue;
            }
            if (page == null)
                throw new IllegalArgumentException("line " + lineNumber + ": a control before the first page");
            if (kind.equals("row") || kind.equals("rows") || kind.equals("chunk") || kind.equals("swipe") || kind.equals("drag") || kind.equals("wide")) {
                Control table = page.controls.isEmpty() ? null : page.controls.get(page.controls.size() - 1);
                if (table == null || table.kind != KIND_TABLE)
                    throw new IllegalArgumentException("line " + lineNumber + ": " + kind + " needs a table before it");
                String[] directionAndMark = rest.split("\\s+", 2);
                if (kind.equals("row"))
                    table.rows.add(java.util.Arrays.copyOf(rest.split("\\|", -1), table.options.length));
                else if (kind.equals("rows"))
                    for (int n = 1; n <= Integer.parseInt(directionAndMark[0]); n++)
                        table.rows.add(java.util.Arrays.copyOf(directionAndMark[1].replace("{n}", String.valueOf(n)).split("\\|", -1), table.options.length));
                else if (kind.equals("chunk"))
                    table.chunk = Integer.parseInt(rest.trim());
                else if (kind.equals("drag"))
                    table.drag = true;
                else if (kind.equals("wide"))
                    table.wide = true;
                else if (directionAndMark[0].equals("left"))
                    table.swipeLeft = directionAndMark.length > 1 ? directionAndMark[1] : "";
                else
                    table.swipeRight = directionAndMark.length > 1 ? directionAndMark[1] : "";
                continue;
            }
            if (kind.equals("submit") || kind.equals("refresh") || kind.equals("reload")) {
                if (kind.equals("submit"))
                    page.submit = rest.startsWith("->") ? rest.substring(2).trim() : rest;
                page.refresh |= kind.equals("refresh");
                page.reload |= kind.equals("reload");
                continue;
            }
            if (kind.equals("marker")) {
                Control map = page.controls.isEmpty() ? null : page.controls.get(page.controls.size() - 1);
                String[] f = rest.split("\\s+", 3);
                if (map == null || map.kind != KIND_MAP || f.length < 3)
                    throw new IllegalArgumentException("line " + lineNumber + ": a marker needs a map before it, a position and a title");
                String[] titleAndSnippet = f[2].split("\\|", 2);
                map.markers.add(new String[] { f[0], f[1], titleAndSnippet[0], titleAndSnippet.length > 1 ? titleAndSnippet[1] : null });
                continue;
            }
            Control control = new Control();
            control.page = page;
            control.handle = nextHandle++;
            int arrow = rest.indexOf("->");
            if (arrow >= 0) {
                control.action = rest.substring(arrow + 2).trim();
                rest = rest.substring(0, arrow).trim();
            }
            switch (kind) {
                case "label": control.kind = KIND_LABEL; break;
                case "button": control.kind = KIND_BUTTON; break;
                case "space": control.kind = KIND_SPACE; break;
                case "edit": control.kind = KIND_EDIT; break;
                case "check": control.kind = KIND_CHECK; break;
                case "combo": control.kind = KIND_COMBO; break;
                case "multicombo": control.kind = KIND_MULTICOMBO; break;
                case "date": control.kind = KIND_DATE; break;
                case "time": control.kind = KIND_TIME; break;
                case "slider": control.kind = KIND_SLIDER; break;
                case "radio": control.kind = KIND_RADIO; break;
                case "switch": control.kind = KIND_SWITCH; break;
                case "image": control.kind = KIND_IMAGE; break;
                case "signature": control.kind = KIND_SIGNATURE; break;
                case "map": control.kind = KIND_MAP; break;
                case "table": control.kind = KIND_TABLE; break;
                case "cell": control.kind = KIND_CELL; break;
                default: throw new IllegalArgumentException("line " + lineNumber + ": unknown control " + kind);
            }
            if (control.kind != KIND_LABEL && control.kind != KIND_BUTTON && control.kind != KIND_SPACE && control.kind != KIND_IMAGE && control.kind != KIND_CELL) {
                String[] nameAndText = rest.split("\\s+", 2);
                control.name = nameAndText[0];
                if (control.name.endsWith("*")) {
                    control.required = true;
                    control.name = control.name.substring(0, control.name.length() - 1);
                }
                rest = nameAndText.length > 1 ? nameAndText[1] : "";
            }
            if (control.kind == KIND_COMBO || control.kind == KIND_MULTICOMBO || control.kind == KIND_SLIDER || control.kind == KIND_TABLE)
                control.options = rest.split("\\|");
            else
                control.text = rest;
            page.controls.add(control);
        }
        if (solution.pages.isEmpty())
            throw new IllegalArgumentException("the solution has no page");
        return solution;
    }

    Page findPage(String name) {
        for (Page page : pages)
            if (page.name.equals(name))
                return page;
        return null;
    }

    Control findControl(long handle) {
        for (Page page : pages)
            for (Control control : page.controls)
                if (control.handle == handle)
                    return control;
        return null;
    }

    /** A page and the pages shown with it as tabs. */
    List<Page> tabs(Page page) {
        List<Page> tabs = new ArrayList<>(List.of(page));
        for (Page other : pages)
            if (other.owner == page)
                tabs.add(other);
        return tabs;
    }

    Page findPage(long handle) {
        for (Page page : pages)
            if (page.handle == handle)
                return page;
        return null;
    }
}
