/*
 * Shows one bundled asset file in a full-screen WebView, chosen by the "file" intent extra.
 * onCreate checks the path, then dispatches by extension: Markdown goes through readAssetFile,
 * convertMarkdownToHtml and inlineMarkdown into a page from buildBaseHtml; HTML files load
 * straight from their asset URL; anything else is escaped into a pre block. Generated pages share
 * the inline stylesheet from baseStyle, and empty or unreadable files get a styled placeholder
 * instead of a blank view.
 */
package com.galsavia.chdq;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Set once in onCreate and used by every loader method, so those methods must run only after
     * it is assigned.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Any failure from these two setters is swallowed so the page still loads with the other
        // settings applied.
        try {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        } catch (Throwable ignored) {}
        webView.setWebViewClient(new WebViewClient());

        // A missing or blank extra falls back to a fixed Markdown asset.
        String assetPath = getIntent().getStringExtra("file");
        if (assetPath == null || assetPath.trim().isEmpty()) {
            assetPath = "用户协议.md";
        }
        // Rejected paths show the error placeholder and nothing is read from assets.
        if (!isAssetPath(assetPath)) {
            String html = buildBaseHtml("<div class='error'>无法读取文件</div>");
            // The asset base URL lets relative links and images in the generated page resolve
            // against bundled assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=UTF-8", "utf-8", null);
            return;
        }
        // Matching is case-insensitive, so "Guide.MD" takes the Markdown branch.
        if (assetPath.toLowerCase().endsWith(".md")) {
            loadMarkdownFromAssets(assetPath);
        } else if (assetPath.toLowerCase().endsWith(".html") || assetPath.toLowerCase().endsWith(".htm")) {
            String url = "file:///android_asset/" + assetPath;
            webView.loadUrl(url);
        } else {
            // 文本或其他，包裹预格式化
            loadTextAsPreFromAssets(assetPath);
        }
    }

    private void loadMarkdownFromAssets(String assetPath) {
        try {
            String markdown = readAssetFile(assetPath);
            // Whitespace-only files count as empty and show the placeholder rather than an empty
            // page.
            if (markdown == null || markdown.trim().isEmpty()) {
                String html = buildBaseHtml("<div class='empty'>文档暂无内容</div>");
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=UTF-8", "utf-8", null);
                return;
            }
            String html = buildBaseHtml(convertMarkdownToHtml(markdown));
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=UTF-8", "utf-8", null);
        } catch (IOException e) {
            String html = buildBaseHtml("<div class='error'>无法读取文件</div>");
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=UTF-8", "utf-8", null);
        }
    }

    private void loadTextAsPreFromAssets(String assetPath) {
        try {
            String text = readAssetFile(assetPath);
            if (text == null || text.trim().isEmpty()) {
                String html = buildBaseHtml("<div class='empty'>文档暂无内容</div>");
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=UTF-8", "utf-8", null);
                return;
            }
            // Escaping keeps angle brackets in plain text from being parsed as markup.
            String html = buildBaseHtml("<pre>" + escapeHtml(text) + "</pre>");
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=UTF-8", "utf-8", null);
        } catch (IOException e) {
            String html = buildBaseHtml("<div class='error'>无法读取文件</div>");
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=UTF-8", "utf-8", null);
        }
    }

    /**
     * Reads as UTF-8 line by line and rejoins with '\n', so CRLF files come back with LF endings
     * and a newline after the last line.
     */
    private String readAssetFile(String path) throws IOException {
        InputStream in = getAssets().open(path);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Both the raw path and its URL-decoded form must pass, so an encoded "%2E%2E" segment fails
     * just like a literal "..". A path fails if it starts with "/", contains a backslash, or has
     * any segment that trims to "..".
     */
    private boolean isAssetPath(String path) {
        String decoded = Uri.decode(path);
        for (String p : new String[]{path, decoded}) {
            if (p == null || p.startsWith("/") || p.contains("\\")) return false;
            for (String segment : p.split("/")) {
                if (segment.trim().equals("..")) return false;
            }
        }
        return true;
    }

    private String buildBaseHtml(String inner) {
        return "<html><head><meta charset='utf-8'/>" + baseStyle() + "</head><body>" + inner + "</body></html>";
    }

    /**
     * Only &, < and > are replaced; ampersands go first so the entities made by the later
     * replacements are not escaped twice.
     */
    private String escapeHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // 简单的 Markdown 到 HTML 转换（标题、列表、行内样式、链接）
    private String convertMarkdownToHtml(String markdown) {
        // Each line is trimmed, so indentation is dropped and nested list items flatten into one
        // level.
        String[] lines = markdown.split("\n");
        List<String> out = new ArrayList<>();
        // True while a ul is open; consecutive "- " or "* " lines share one list, and a blank or
        // plain paragraph line closes it. Example: "- a", "- b", "text" gives
        // "<ul><li>a</li><li>b</li></ul><p>text</p>".
        boolean inList = false;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) {
                if (inList) { out.add("</ul>"); inList = false; }
                continue;
            }
            // A heading needs the space after its hashes; "#Title" falls through to a paragraph.
            if (line.startsWith("###### ")) {
                out.add(tag("h6", inlineMarkdown(line.substring(7))));
                continue;
            }
            if (line.startsWith("##### ")) {
                out.add(tag("h5", inlineMarkdown(line.substring(6))));
                continue;
            }
            if (line.startsWith("#### ")) {
                out.add(tag("h4", inlineMarkdown(line.substring(5))));
                continue;
            }
            if (line.startsWith("### ")) {
                out.add(tag("h3", inlineMarkdown(line.substring(4))));
                continue;
            }
            if (line.startsWith("## ")) {
                out.add(tag("h2", inlineMarkdown(line.substring(3))));
                continue;
            }
            if (line.startsWith("# ")) {
                out.add(tag("h1", inlineMarkdown(line.substring(2))));
                continue;
            }
            if (line.startsWith("- ") || line.startsWith("* ")) {
                if (!inList) { out.add("<ul>"); inList = true; }
                out.add("<li>" + inlineMarkdown(line.substring(2)) + "</li>");
                continue;
            } else {
                if (inList) { out.add("</ul>"); inList = false; }
            }
            // Every other non-empty line becomes its own paragraph; consecutive lines are not
            // merged.
            out.add(tag("p", inlineMarkdown(line)));
        }
        // Closes a list that runs to the end of the document.
        if (inList) out.add("</ul>");
        return String.join("", out);
    }

    private String tag(String t, String content) { return "<" + t + ">" + content + "</" + t + ">"; }

    private String inlineMarkdown(String s) {
        // Escaping runs before the patterns, so raw HTML in the Markdown shows as text, and link
        // text and URL are already escaped when the anchor is built.
        s = escapeHtml(s);
        // 链接 [text](url)
        Pattern link = Pattern.compile("\\[([^\\]]+)\\]\\(([^\\)]+)\\)");
        Matcher m = link.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String text = m.group(1);
            String url = m.group(2);
            // quoteReplacement keeps a "$" or "\" in the URL from being read as a group reference
            // by appendReplacement. Single quotes become &apos; so the URL cannot end the quoted
            // href early.
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href='" + url.replace("'", "&apos;") + "'>" + text + "</a>"));
        }
        m.appendTail(sb);
        s = sb.toString();
        // Bold runs before italic so double asterisks are consumed first; the lookarounds keep the
        // italic pattern off leftover doubled asterisks. Example: "**a** and *b*" becomes
        // "<strong>a</strong> and <em>b</em>".
        s = s.replaceAll("\\*\\*([^*]+)\\*\\*", "<strong>$1</strong>");
        s = s.replaceAll("(?<!\\*)\\*([^*]+)\\*(?!\\*)", "<em>$1</em>");
        return s;
    }

    /**
     * Only h1 to h3 get sizes here; h4 to h6 keep WebView defaults. The empty and error classes
     * style the placeholder divs.
     */
    private String baseStyle() {
        return "<style>" +
                "html,body{margin:0;padding:0;background:#fafafa;color:#222;}" +
                "body{padding:16px;line-height:1.75;font-family:-apple-system,system-ui,Roboto,Helvetica,Arial,sans-serif;}" +
                "h1{font-size:26px;margin:0 0 12px;}" +
                "h2{font-size:22px;margin:24px 0 12px;}" +
                "h3{font-size:18px;margin:20px 0 10px;}" +
                "p{margin:10px 0;}" +
                "ul,ol{margin:8px 0 8px 24px;}" +
                "li{margin:6px 0;}" +
                "a{color:#2962ff;text-decoration:none;}" +
                "a:active,a:visited{color:#2962ff;}" +
                "pre,code{background:#f1f3f4;border-radius:6px;padding:2px 4px;}" +
                "pre{padding:12px;overflow:auto;}" +
                ".empty{color:#666;padding:24px 0;} .error{color:#c00;padding:24px 0;}" +
                "</style>";
    }
}
