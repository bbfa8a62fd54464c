/*
 * Tests rating a buddy and a dive centre from their profile's reviews screen. Each test seeds a
 * review through the API first, writes one through the UI, and checks the stored count or average.
 * It then checks that a second review is not offered, or is refused when submitted anyway. The
 * static reviews and write helpers chain: write expects the screen that reviews returned.
 */
package link.bfast.openyourdive;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ReviewsTest extends AccountBase {

    /** Taps the reviews of a profile; gives them. */
    static View reviews(HomeActivity home, View profile) {
        tap(profile, R.id.notation_btn);
        return screen(home, R.id.container_profile);
    }

    /** Writes a review from the reviews screen (the empty one first, which is refused); waits until it is stored. */
    static void write(HomeActivity home, View reviews, int star, String text) {
        click(reviews, R.id.note_btn);
        View note = screen(home, R.id.container_profile);
        click(note, R.id.validate_btn);
        // An empty review is refused locally before any text or star is given.
        assertEquals(str(R.string.review_empty), toast());
        type(note, R.id.review_text, text);
        // The star argument is the view id of the star to press, such as R.id.star3.
        click(note, star);
        click(note, R.id.validate_btn);
    }

    @Test
    public void reviewABuddyOnce() throws Exception {
        String ana = newDiver("Ana", "Marseille", 43.29, 5.37), bea = newDiver("Bea", "Cassis", 43.21, 5.53),
                carl = newDiver("Carl", "Aubagne", 43.29, 5.57);
        sharedSession(ana, 3, bea, carl);
        // Carl's review of Bea goes straight through the API, so Ana's screen starts with one
        // existing review.
        api().rateDiver(id(bea), bearer(carl), JSON, review(4, "Calm and careful")).execute();
        HomeActivity home = launchLoggedIn(ana);
        RecyclerView buddies = myBuddies(home, 2);
        View notes = reviews(home, buddy(home, buddies, 0));
        RecyclerView list = notes.findViewById(R.id.rv_answers_notation);
        assertEquals("Calm and careful", rowTexts(list, R.id.notation_review_text));
        write(home, notes, R.id.star3, "Good buddy");
        // The write button disappears once the diver's own review is stored; that is the signal to
        // continue.
        waitFor("my review", () -> notes.findViewById(R.id.note_btn).getVisibility() == View.GONE);
        // The new review is listed first, above the older one.
        assertEquals("Good buddy|Calm and careful", rowTexts(list, R.id.notation_review_text));
        // Average of the two ratings: (4 + 3) / 2 = 3.5.
        assertEquals(3.5, api().getDiverInfo(id(bea), bearer(ana), JSON).execute().body().getRating(), 0);
        click(notes, R.id.close_btn);
        home.onBackPressed();
        View again = buddy(home, buddies, 0); // the new rating, and no second review
        ProfilesTest.assertStars(again, 70);
        // The reopened profile no longer offers a second review.
        assertEquals(View.GONE, reviews(home, again).findViewById(R.id.note_btn).getVisibility());
    }

    @Test
    public void reviewADiveCentreOnce() throws Exception {
        String ana = newDiver("Ana", "Marseille", 43.29, 5.37), bea = newDiver("Bea", "Cassis", 43.21, 5.53), centre = centreId();
        api().rateDivingCenter(centre, bearer(bea), JSON, review(5, "Great boat")).execute();
        // Review count before Ana writes, read with page "1" and page size "25".
        int count = api().getDivingCenterReviews(centre, "1", "25", bearer(ana), JSON).execute().body().getCount();
        HomeActivity home = launchLoggedIn(ana);
        View dc = centre(home), notes = reviews(home, dc);
        RecyclerView list = notes.findViewById(R.id.rv_answers_notation);
        write(home, notes, R.id.star2, "Friendly crew");
        waitFor("my review", () -> notes.findViewById(R.id.note_btn).getVisibility() == View.GONE);
        // The new review is the first row.
        assertEquals("Friendly crew", text(rows(list).get(0), R.id.notation_review_text));
        assertEquals(count + 1, api().getDivingCenterReviews(centre, "1", "25", bearer(ana), JSON).execute().body().getCount());
        click(notes, R.id.close_btn); // the profile, still open, offers it again: the second one is refused
        View notes2 = reviews(home, dc);
        write(home, notes2, R.id.star5, "Again");
        // The still-open profile lets the form be submitted again, but the request fails and the
        // count stays at count + 1.
        waitForToast(R.string.rating_req_failed);
        assertEquals(count + 1, api().getDivingCenterReviews(centre, "1", "25", bearer(ana), JSON).execute().body().getCount());
        click(notes2, R.id.close_btn);
        home.onBackPressed();
        // A freshly opened centre profile hides the write button.
        assertEquals(View.GONE, reviews(home, centre(home)).findViewById(R.id.note_btn).getVisibility());
    }
}
