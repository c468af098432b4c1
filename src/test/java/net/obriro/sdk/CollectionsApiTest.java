/*
 * Takes one user collection of a newly registered user through create, rename, listing and delete
 * on the test server, checking the result of each step.
 */
package net.obriro.sdk;

import java.net.HttpURLConnection;
import java.util.List;

import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.CreateUserCollectionParams;
import net.obriro.sdk.requests.params.DeleteUserCollectionParams;
import net.obriro.sdk.requests.params.GetCollectionsParams;
import net.obriro.sdk.requests.params.UpdateUserCollectionParams;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CollectionsApiTest extends ApiTestCase {

    @Test
    public void userCollectionIsCreatedChangedAndDeleted() throws Throwable {
        register("sam@example.org", "s3cret pass");

        final UserCollection created = mManager.createUserCollection(new CreateUserCollectionParams()
                .setName("Saturday").setDescription("Errands")).getObject();
        final String id = created.getUserCollectionId();
        assertEquals("Saturday", created.getName());

        final UserCollection changed = mManager.updateUserCollection(new UpdateUserCollectionParams()
                .setCollectionId(id).setName("Sunday")).getObject();
        assertEquals("Sunday", changed.getName());
        // The update sends only a new name, and the description is still "Errands", so fields left
        // unset are kept, not cleared.
        assertEquals("Errands", changed.getDescription());
        List<UserCollection> collections = mManager.getUserCollections(new GetCollectionsParams()).getObject();
        // A new user starts with no collections, so the list holds only the one just made.
        assertEquals(1, collections.size());
        assertEquals("Sunday", collections.get(0).getName());

        assertEquals(HttpURLConnection.HTTP_OK,
                mManager.deleteUserCollection(new DeleteUserCollectionParams().setCollectionId(id)).getCode());
        // After its only collection is deleted, the list comes back as a null object rather than
        // an empty list.
        assertNull(mManager.getUserCollections(new GetCollectionsParams()).getObject());
    }
}
