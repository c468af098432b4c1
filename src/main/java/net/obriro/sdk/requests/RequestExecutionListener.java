/*
 * Callbacks that the verb base classes invoke once execute finishes. Each receives the last
 * response, which may be null, and any throwable, before that throwable is rethrown.
 */
package net.obriro.sdk.requests;

import net.calrebex.android.http.HttpResponse;

public interface RequestExecutionListener {

    void onGetRequestExecuted(GetRequest request, HttpResponse response, Throwable throwable);

    void onPostRequestExecuted(PostRequest request, HttpResponse response, Throwable throwable);

    void onPutRequestExecuted(PutRequest request, HttpResponse response, Throwable throwable);

    void onDeleteRequestExecuted(DeleteRequest request, HttpResponse response, Throwable throwable);

    void onHeadRequestExecuted(HeadRequest request, HttpResponse response, Throwable throwable);

}
