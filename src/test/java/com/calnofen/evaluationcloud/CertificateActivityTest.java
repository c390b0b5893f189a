/*
 * Drives the certificate screen end to end against the test backend. certifiedOrder takes each
 * order through placing, paying, the app's own state-change and video-upload calls, review and
 * certificate issue. The tests then check paging, row contents, taps during a refresh, the empty
 * state and the full-screen viewer. Requests made outside a screen go through call, which holds
 * the test until the observable answers.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bm.library.PhotoView;
import com.calnofen.evaluationcloud.api.AutoConfigDataRepository;
import com.calnofen.evaluationcloud.api.AutoConfigDataSource;
import com.calnofen.evaluationcloud.ui.activity.CertificateActivity;
import com.calnofen.evaluationcloud.ui.activity.ImageActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

public class CertificateActivityTest extends AppTestBase {
    private static final String FILES = "https://api.app.example/gateway/files/";

    /**
     * Subscribes and polls until the success callback has set the flag; the one-element array lets
     * the lambda write to it. An error is rethrown as AssertionError from the error callback, so a
     * failed request is never counted as an answer.
     */
    private static void call(Observable<?> request) {
        boolean[] done = {false};
        request.subscribe(answer -> done[0] = true, error -> { throw new AssertionError(error); });
        waitFor(() -> done[0]);
    }

    /** An order of PHONE that was paid, recorded, uploaded, passed and got its e-certificate at url. */
    @SuppressWarnings("unchecked")
    private static void certifiedOrder(String url) {
        String orderId = backend.placeOrder(PHONE, "ABC123", 1, "101");
        backend.pay(orderId, "2");
        AutoConfigDataSource api = AutoConfigDataRepository.getInstance();
        call(api.changeState(orderId));
        StringBuilder videos = new StringBuilder();
        // Builds one video entry per tune listed in reviewVos, all pointing at the same picture
        // and video under FILES. The length check puts a comma only between entries, so two tunes
        // with ids a and b give {"id":"a",...},{"id":"b",...}.
        for (Map<String, Object> tune : (List<Map<String, Object>>) backend.orderDetail(orderId).get("reviewVos")) {
            videos.append(videos.length() == 0 ? "" : ",").append("{\"id\":\"").append(tune.get("id"))
                    .append("\",\"pic\":\"").append(FILES).append("pic.png\",\"url\":\"").append(FILES).append("video.mp4\"}");
        }
        call(api.uploadVideo("{\"orderId\":\"" + orderId + "\",\"videoDtoList\":[" + videos + "]}"));
        // Review and certificate issue run only after the upload call has answered, so the order
        // reaches these steps with its videos recorded.
        backend.review(orderId, "王老师", "演奏流畅", 2);
        backend.issueCertificate(orderId, url);
    }

    @Test
    public void certificatesListPageByPageAndOpenFullScreen() {
        signIn();
        // An extra order that is never certified: with 11 certified orders as well, the list still
        // ends at 11 rows, so an order without a certificate is not listed.
        backend.placeOrder(PHONE, "ABC123", 1, "101");
        for (int i = 0; i < 11; i++) {
            certifiedOrder(FILES + "cert-" + i + ".png");
        }
        CertificateActivity certificates = launch(CertificateActivity.class, new Intent());
        SmartRefreshLayout refresh = certificates.findViewById(R.id.refresh);
        RecyclerView list = certificates.findViewById(R.id.recycle);
        // Eleven certificates at ten per page: the first load shows 10 rows, the next page brings
        // 1, and the load after that reports no more data.
        waitFor(() -> list.getAdapter().getItemCount() == 10 && !refresh.isRefreshing());
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("钢琴 钢琴一级", text(row, R.id.tv_subject));
        assertEquals("北京音乐考级委员会", text(row, R.id.tv_comity));
        // Every certificate here is issued during the test, so the row shows today's date in
        // yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                text(row, R.id.tv_time));
        pull(refresh);
        list.getChildAt(0).performClick(); // tapped while the refresh is on the wire: nothing opens
        waitFor(() -> list.getAdapter().getItemCount() == 10 && !refresh.isRefreshing());
        // The tap made during the pull must not have started ImageActivity.
        assertNull(shadowOf(certificates).getNextStartedActivity());

        // Scrolling far past the end asks for the next page; the second scroll finds nothing new,
        // sets no-more-data and leaves the count at 11.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 11 && !refresh.isLoading());
        assertFalse(refresh.isLoadFailed());
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollBy(0, 100000);
        waitFor(refresh::isNoMoreData);
        assertEquals(11, list.getAdapter().getItemCount());

        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent image = waitForStart(certificates, ImageActivity.class);
        // Row 0 holds cert-10.png, the last one issued, so the list shows the newest certificate
        // first.
        assertEquals(FILES + "cert-10.png", image.getStringExtra("url"));

        ImageActivity viewer = launch(ImageActivity.class, image);
        PhotoView photo = viewer.findViewById(R.id.iv);
        // Waits until the viewer has put the picture from the url into the PhotoView before
        // closing it.
        waitFor(() -> photo.getDrawable() != null);
        viewer.findViewById(R.id.iv_close).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void noCertificateShowsNoData() {
        signIn();
        backend.placeOrder(PHONE, "ABC123", 1, "101");
        CertificateActivity certificates = launch(CertificateActivity.class, new Intent());
        View noData = certificates.findViewById(R.id.tv_nodata);
        // A signed-in user whose only order has no certificate gets the no-data view and an empty
        // adapter, while the list view itself is still there.
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        assertNotNull(certificates.findViewById(R.id.recycle));
        assertEquals(0, ((RecyclerView) certificates.findViewById(R.id.recycle)).getAdapter().getItemCount());
    }
}
