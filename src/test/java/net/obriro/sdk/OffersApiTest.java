/*
 * Checks ApiManager's offer calls against the test server's fixed data: nearby locations sorted by
 * distance, a coupon redemption showing in savings, a published redemption's timestamp, and
 * punchcard counts. Each test registers a user first. The scan helper builds the nested punch,
 * scan and params objects that one publish call needs.
 */
package net.obriro.sdk;

import java.net.HttpURLConnection;
import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.model.CouponRedemption;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.OrganizationSavings;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.PunchcardPunch;
import net.obriro.sdk.model.PunchcardScan;
import net.obriro.sdk.model.Redemption;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.requests.params.GetLocationsParams;
import net.obriro.sdk.requests.params.GetSavingsParams;
import net.obriro.sdk.requests.params.PublishPunchcardScansParams;
import net.obriro.sdk.requests.params.PublishRedemptionsParams;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OffersApiTest extends ApiTestCase {

    @Test
    public void locationsNearAPointComeNearestFirst() throws Throwable {
        register("sam@example.org", "s3cret pass");

        // Beside the bookshop at Chautauqua; the Denver locations lie far outside the radius.
        final HttpResponse<List<Location>> response = mManager.getLocations(new GetLocationsParams()
                .setLatitude(40.0021).setLongitude(-105.2753).setRadius(5).setSortOption(SortOption.NEARBY));

        assertEquals(HttpURLConnection.HTTP_OK, response.getCode());
        final List<Location> locations = response.getObject();
        assertTrue(locations.size() > 2);
        // In the server's data, location 120 is the closest to the query point, so NEARBY sorting
        // puts it first.
        assertEquals("120", locations.get(0).getId());
        for (int i = 1; i < locations.size(); i += 1) {
            assertTrue(locations.get(i - 1).getDistance() <= locations.get(i).getDistance());
            // Organization 15's locations must fall outside the radius of 5. The loop starts at 1
            // because index 0 is already pinned to location 120.
            assertNotEquals("15", locations.get(i).getOrganizationId());
        }
    }

    @Test
    public void redeemedCouponShowsInSavings() throws Throwable {
        register("sam@example.org", "s3cret pass");
        final CouponRedemption coupon = new CouponRedemption();
        coupon.setRedeemableId("1000");
        coupon.setLocationId("100");
        final Redemption redemption = new Redemption();
        redemption.setCouponRedemptions(new CouponRedemption[] { coupon });
        redemption.setLatitude(40.018);
        redemption.setLongitude(-105.278);
        redemption.setTimestamp(System.currentTimeMillis());
        final PublishRedemptionsParams params = new PublishRedemptionsParams();
        // The params hold an array of redemptions, and each redemption holds an array of coupon
        // redemptions, so one call could carry many; here there is one of each.
        params.setRedemptions(new Redemption[] { redemption });

        assertEquals(HttpURLConnection.HTTP_OK, mManager.publishCouponRedemptions(params, null).getCode());

        final List<OrganizationSavings> savings = mManager.getSavings(new GetSavingsParams()).getObject();
        assertEquals(1, savings.size());
        // Redeemable 1000 at location 100 counts toward organization 10, so savings list that one
        // organization, with the coupon's offer text.
        assertEquals("10", savings.get(0).getOrganizationId());
        assertEquals("Free pastry with any coffee", savings.get(0).getSavings()[0].getOffer());
    }

    @Test
    public void publishedRedemptionKeepsItsTimeInMilliseconds() throws Throwable {
        register("sam@example.org", "s3cret pass");
        final CouponRedemption coupon = new CouponRedemption();
        coupon.setRedeemableId("1000");
        // No location or position is set here, yet the publish still succeeds with only the
        // redeemable and a timestamp.
        final Redemption redemption = new Redemption();
        redemption.setCouponRedemptions(new CouponRedemption[] { coupon });
        final long redeemed = System.currentTimeMillis();
        redemption.setTimestamp(redeemed);
        final PublishRedemptionsParams params = new PublishRedemptionsParams();
        params.setRedemptions(new Redemption[] { redemption });

        assertEquals(HttpURLConnection.HTTP_OK, mManager.publishCouponRedemptions(params, null).getCode());
        // The app keeps this redemption and sends it again when a send fails
        assertEquals(redeemed, redemption.getTimestamp());
    }

    @Test
    public void punchcardScansAreCounted() throws Throwable {
        register("sam@example.org", "s3cret pass");

        // Two punches on the fresh card count 2, and the next single punch brings the card to 3,
        // so counts add up across scans.
        assertEquals(2, scan("500", "FC-PUNCH", 2).getObject()[0].getPunches());
        final HttpResponse<Punchcard[]> response = scan("500", "FC-PUNCH", 1);

        assertEquals(HttpURLConnection.HTTP_OK, response.getCode());
        assertEquals(3, response.getObject()[0].getPunches());
        // A code that does not match the card gives no punchcard array back.
        assertNull(scan("500", "WRONG", 1).getObject());
    }

    /**
     * Publishes one scan, stamped now, holding one punch of count punches for the card; the
     * response holds the updated punchcards.
     */
    private HttpResponse<Punchcard[]> scan(final String punchcardId, final String code, final int count) throws Throwable {
        final PunchcardPunch punch = new PunchcardPunch();
        punch.setPunchcardId(punchcardId);
        punch.setCode(code);
        punch.setCount(count);
        final PunchcardScan scan = new PunchcardScan();
        scan.setPunchcardPunches(new PunchcardPunch[] { punch });
        scan.setTimestamp(System.currentTimeMillis());
        final PublishPunchcardScansParams params = new PublishPunchcardScansParams();
        params.setPunchcardScans(new PunchcardScan[] { scan });
        return mManager.publishPunchcardScans(params, null);
    }
}
