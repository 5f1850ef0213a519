package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.object.title.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 29: the admin's upload button opens ActivityUpLoad on the stand-in's video page; the page's
 * form is sent as the web view would send it, its alert closes the screen, and the list shows the
 * new video until the admin deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityUpLoadTest extends UserActions {

    @Test
    public void anAdminUploadsAVideoThatTheListShowsUntilDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        login(ADMIN, ADMIN_PASSWORD);
        ActivityController<ActivityVideo> videos = Robolectric.buildActivity(ActivityVideo.class).setup();
        View list = videos.get().getWindow().getDecorView();
        await(list, "預編");
        Field editIcon = TitleBar.class.getDeclaredField("editIcon");
        editIcon.setAccessible(true);
        ((View) editIcon.get(videos.get().findViewById(R.id.video_title_view))).performClick();
        Intent intent = awaitStarted(ActivityUpLoad.class);
        assertEquals(ActivityUpLoad.class.getName(), intent.getComponent().getClassName());
        videos.pause().stop();

        Activity upload = Robolectric.buildActivity(ActivityUpLoad.class, intent).setup().get();
        WebView web = upload.findViewById(R.id.upload_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(app.getString(R.string.push_video_edit_domain), url);
        assertTrue("the stand-in's page", fetch(url, null).contains("<input type=\"file\" name=\"file\" accept=\"video/mp4\">"));

        String title = "上傳測試 " + System.nanoTime();
        String page = fetch(url, title);
        Matcher alert = Pattern.compile("alert\\(\"([^\"]*)\"\\)").matcher(page);
        assertTrue(alert.find());
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, alert.group(1), new JsResult(result -> { }));
        tap(awaitDialog("儲存資料成功"), "確定");
        assertTrue(upload.isFinishing());

        videos.start().resume();
        View added = await(list, title);
        assertNotNull("the list reloads with the new video", added);
        tap(row(added).findViewById(R.id.adapter_video_btn_del));
        tap(awaitDialog("是否確定刪除？"), "確定");
        run(3000);
        assertNull("deleted", find(list, title));
    }

    /** The page as the web view loads it, or with a title its form as the web view submits it. */
    private static String fetch(String url, String title) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (title != null) {
            String b = "----form" + System.nanoTime();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String fields = "--" + b + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n" + title + "\r\n"
                    + "--" + b + "\r\nContent-Disposition: form-data; name=\"point\"\r\n\r\n0\r\n"
                    + "--" + b + "\r\nContent-Disposition: form-data; name=\"open\"\r\n\r\n1\r\n"
                    + "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload.mp4\"\r\nContent-Type: video/mp4\r\n\r\n";
            body.write(fields.getBytes(StandardCharsets.UTF_8));
            try (InputStream mp4 = ActivityUpLoadTest.class.getResourceAsStream("/media/upload.mp4")) {
                body.write(mp4.readAllBytes());
            }
            body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toByteArray());
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
