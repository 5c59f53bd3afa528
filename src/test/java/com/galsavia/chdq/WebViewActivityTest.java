/*
 * Checks how the web view activity renders the asset named by its "file" extra: Markdown becomes
 * escaped HTML, a null or blank extra falls back to one default page, and escaping paths or absent
 * files give an error block.
 */
package com.galsavia.chdq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Leaves the extra out when file is null, sets up the activity, and returns the data from the
     * webview's last loadDataWithBaseURL call.
     */
    private static String page(String file) {
        Intent intent = new Intent(Screen.context(), WebViewActivity.class);
        if (file != null) intent.putExtra("file", file);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void markdownIsShownAsEscapedHtml() {
        String html = page("用户协议.md");
        assertTrue(html.contains("<h1>用户协议</h1>"));
        assertTrue(html.contains("<h2>服务内容</h2><ul><li>"));
        assertTrue(html.contains("<strong>单机</strong>"));
        assertTrue(html.contains("<em>完整观看</em>"));
        // The ampersand must arrive escaped, while Markdown markup becomes real tags.
        assertTrue(html.contains("体力 &amp; 元宝"));
        assertTrue(html.contains("<a href='隐私政策.md'>隐私政策</a>"));
    }

    @Test
    public void aMissingOrBlankExtraShowsTheUserAgreement() {
        String agreement = page("用户协议.md");
        assertEquals(agreement, page(null));
        assertEquals(agreement, page("  "));
    }

    @Test
    public void pathsOutsideTheAssetsAndMissingFilesShowTheErrorPage() {
        // Covers traversal, its percent-encoded form, an absolute path, a backslash separator and
        // a missing name; each file is also the failure message.
        for (String file : new String[]{"../x.md", "%2E%2E/x.md", "/x.md", "a\\x.md", "缺失.md"}) {
            assertTrue(file, page(file).contains("<div class='error'>无法读取文件</div>"));
        }
    }
}
