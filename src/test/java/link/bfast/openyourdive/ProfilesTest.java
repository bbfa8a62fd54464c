/*
 * Checks profile screens reached from the account tab. A buddy's profile shows details,
 * federations with their levels and specialities, stars and a contact button. A dive centre's
 * profile shows its photos, a call button behind a permission and its best sites. Other tests
 * cover replies that arrive after a screen was left, and reviewing a buddy found on the third page
 * of the buddies list. Data is seeded through the API and AccountBase's shared sessions before
 * logging in.
 */
package link.bfast.openyourdive;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ProfilesTest extends AccountBase {

    /** The part of the five stars drawn over the grey ones: the rating in per cent. */
    static void assertStars(View profile, int percent) {
        ImageView all = profile.findViewById(R.id.star1), part = profile.findViewById(R.id.star2);
        // The overlay bitmap's width must equal the full row's intrinsic width times percent /
        // 100, rounded down by integer division; e.g. 250 px at 80 gives 200.
        assertEquals(all.getDrawable().getIntrinsicWidth() * percent / 100, ((BitmapDrawable) part.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void myBuddiesAndADiversProfile() throws Exception {
        String ana = newDiver("Ana", "Marseille", 43.29, 5.37), bea = newDiver("Bea", "Cassis", 43.21, 5.53),
                carl = newDiver("Carl", "Aubagne", 43.29, 5.57);
        // A shared session makes the two other divers buddies of the logged-in one.
        sharedSession(ana, 3, bea, carl);
        // Two federations, paired by index with a level and a speciality: the first gets Rescue
        // Diver and Wreck Diver, the second Fundamentals and Cave.
        api().updateMyFeds(id(bea), bearer(bea), Arrays.asList("PADI", "GUE"), Arrays.asList("Rescue Diver", "Fundamentals"),
                Arrays.asList("Wreck Diver", "Cave")).execute();
        // A 4-star review, later expected as 80 per cent.
        api().rateDiver(id(bea), bearer(carl), JSON, review(4, "Calm and careful")).execute();
        HomeActivity home = launchLoggedIn(ana);
        RecyclerView buddies = myBuddies(home, 2);
        assertEquals("Bea T|Carl T", rowTexts(buddies, R.id.name_text));
        synchronized (api) { // pulled from the top, the list reloads: a tap meanwhile finds no row of the emptied list
            MyProposalsTest.pull((View) buddies.getParent(), false);
            for (View row : rows(buddies)) row.performClick();
        }
        waitFor("my buddies again", () -> buddies.getAdapter().getItemCount() == 2);
        View bp = buddy(home, buddies, 0);
        // Whole years from the seeded birth date to today, so the expectation stays right as time
        // passes.
        int age = Period.between(LocalDate.of(1990, 5, 4), LocalDate.now()).getYears();
        assertEquals("Bea T, Cassis, France, 0600000000, " + age + " years old, French",
                String.join(", ", text(bp, R.id.buddy_name_text), text(bp, R.id.buddy_loc_text), text(bp, R.id.buddy_phone_text),
                        text(bp, R.id.age), text(bp, R.id.nationality)));
        RecyclerView feds = bp.findViewById(R.id.rv_answers);
        assertEquals("PADI|GUE", rowTexts(feds, R.id.participant_name_text));
        // The first federation's level and speciality show by default in upper case; tapping the
        // second federation row switches both.
        assertEquals("RESCUE DIVER WRECK DIVER", text(bp, R.id.level_text) + " " + text(bp, R.id.speciality_text));
        rows(feds).get(1).performClick();
        assertEquals("FUNDAMENTALS CAVE", text(bp, R.id.level_text) + " " + text(bp, R.id.speciality_text));
        assertStars(bp, 80);
        tap(bp, R.id.contact_btn);
        // Contacting opens the temporary conversation fragment, as joining a dive does.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("temporaryconversation"));
    }

    @Test
    public void aDiveCentresProfile() throws Exception {
        String ana = newDiver("Ana", "Marseille", 43.29, 5.37), bea = newDiver("Bea", "Cassis", 43.21, 5.53);
        String centreId = centreId();
        api().rateDivingCenter(centreId, bearer(bea), JSON, review(5, "Great boat")).execute();
        HomeActivity home = launchLoggedIn(ana);
        View dc = centre(home);
        assertEquals("Calanques Plongée, 12 quai du Port, Marseille, France", text(dc, R.id.dc_name_text) + ", " + text(dc, R.id.dc_loc_text));
        double rating = api().getDivingCenter(centreId, bearer(ana), JSON).execute().body().getRating();
        // The rating out of 5 times 20 gives the percent, truncated by the cast; e.g. 4.5 gives
        // 90.
        assertStars(dc, (int) (rating * 20));
        assertEquals("FFESSM|PADI", rowTexts(dc.findViewById(R.id.rv_answers), R.id.participant_name_text));
        ViewPager photos = dc.findViewById(R.id.view_pager_2);
        // Two photos: after one tap on next the last photo shows, so next hides and previous
        // appears.
        assertEquals(2, photos.getAdapter().getCount());
        tap(dc, R.id.next_image_btn);
        assertEquals(1, photos.getCurrentItem());
        assertEquals(View.INVISIBLE, dc.findViewById(R.id.next_image_btn).getVisibility());
        assertEquals(View.VISIBLE, dc.findViewById(R.id.previous_image_btn).getVisibility());
        tap(dc, R.id.tel_btn); // the permission is asked first
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Once the permission is granted, a second tap starts a call intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(home).clearNextStartedActivities();
        tap(dc, R.id.tel_btn);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+33400000001", call.getAction() + " " + call.getData());
        tap(dc, R.id.bestdives_btn);
        View best = screen(home, R.id.container_profile);
        // Waits for the third site name, the last one filled.
        waitFor("best dive sites", () -> !text(best, R.id.site_name_3).isEmpty());
        assertEquals("Grotte à Corail|Épave du Liban|Les Impériaux",
                text(best, R.id.site_name_1) + "|" + text(best, R.id.site_name_2) + "|" + text(best, R.id.site_name_3));
        click(best, R.id.close_btn);
        // Closing removes the fragment from the profile container.
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.container_profile));
    }

    @Test
    public void profilesLeftBeforeTheirReply() throws Exception {
        String ana = newDiver("Ana", "Marseille", 43.29, 5.37), bea = newDiver("Bea", "Cassis", 43.21, 5.53);
        sharedSession(ana, 3, bea);
        api().rateDivingCenter(centreId(), bearer(bea), JSON, review(5, "Great boat")).execute();
        HomeActivity home = launchLoggedIn(ana);
        // Opens the centre's profile and leaves it right away.
        centre(home);
        home.onBackPressed();
        synchronized (api) { // the replies come to pages that were left
            click(home.findViewById(R.id.container_search), R.id.form_btn);
            home.onBackPressed();
            idle();
        }
        // Opened again, the centre's page must still work after the abandoned replies.
        centre(home);
        home.onBackPressed();
        RecyclerView buddies = myBuddies(home, 1);
        synchronized (api) {
            // A buddy's profile is requested and left before its reply is handled.
            rows(buddies).get(0).performClick();
            home.onBackPressed();
            idle();
        }
        // Opened normally afterwards, the profile shows the buddy's name.
        assertEquals("Bea T", text(buddy(home, buddies, 0), R.id.buddy_name_text));
    }

    @Test
    public void aBuddyOnTheThirdPageMayBeReviewed() throws Exception {
        String ana = newDiver("Ana", "Marseille", 43.29, 5.37), zoe = newDiver("Zoe", "Cassis", 43.21, 5.53);
        String[] others = new String[50];
        // Fifty divers join the session, and one more buddy comes from the session the diver
        // joins: 51 buddies, so pages of 25 give counts of 25, 50 and 51.
        for (int i = 0; i < 50; i++) others[i] = newDiver("Bob" + (10 + i), "Aubagne", 43.29, 5.57);
        sharedSession(ana, 3, others);
        sharedSession(zoe, 3, ana);
        HomeActivity home = launchLoggedIn(ana);
        RecyclerView buddies = myBuddies(home, 25);
        Object list = home.getSupportFragmentManager().findFragmentById(R.id.container_myactivities);
        // Calls the fragment's refresh listener directly with BOTTOM instead of a touch drag; each
        // call adds one page.
        for (int count : new int[]{50, 51}) { // pulls at the end of the list
            ((SwipyRefreshLayout.OnRefreshListener) list).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            waitFor("more buddies", () -> buddies.getAdapter().getItemCount() == count);
        }
        // Position 50 is the 51st and last row, the only one on page 3.
        buddies.scrollToPosition(50);
        View profile = buddy(home, buddies, rows(buddies).size() - 1);
        assertEquals("Zoe T", text(profile, R.id.buddy_name_text));
        waitFor("a review allowed", () -> { // once the profile has read my buddies page by page
            View reviews = ReviewsTest.reviews(home, profile);
            home.onBackPressed();
            // The reviews screen is left on each try so the next try can open it again.
            return reviews.findViewById(R.id.note_btn).getVisibility() == View.VISIBLE;
        });
    }
}
