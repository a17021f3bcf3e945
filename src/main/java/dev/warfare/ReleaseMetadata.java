/*
 * Gathers an HTTP response body into one byte array, which the future from getBody yields.
 * onSubscribe asks for all data at once. onNext copies each buffer into the stream until the total
 * would pass the limit; it then cancels the subscription and fails the future with an IOException.
 * onComplete or onError settles the future at the end.
 */
package dev.warfare;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

/** Collects the small JSON body of the release metadata endpoint, refusing anything over 64 KiB. */
public final class ReleaseMetadata implements HttpResponse.BodySubscriber<byte[]> {
    private static final int LIMIT = 65_536;
    private final CompletableFuture<byte[]> result = new CompletableFuture<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private Flow.Subscription subscription;

    @Override public CompletionStage<byte[]> getBody() {
        return result;
    }

    @Override public void onSubscribe(Flow.Subscription value) {
        subscription = value;
        // The demand has no bound, so the size check in onNext is the only limit on what arrives.
        value.request(Long.MAX_VALUE);
    }

    @Override public void onNext(List<ByteBuffer> buffers) {
        // After an overflow has failed the future, any buffers still delivered are dropped.
        if (result.isDone()) return;
        for (ByteBuffer buffer : buffers) {
            // The size is checked before copying, so no more than the limit is ever held.
            if (body.size() + buffer.remaining() > LIMIT) {
                // With 65,000 bytes held, a 1,000-byte buffer makes 66,000, which is more than
                // 65,536, so none of that buffer is kept.
                subscription.cancel();
                result.completeExceptionally(new IOException("Release metadata too large"));
                return;
            }
            byte[] chunk = new byte[buffer.remaining()];
            buffer.get(chunk);
            body.writeBytes(chunk);
        }
    }

    @Override public void onError(Throwable failure) {
        result.completeExceptionally(failure);
    }

    @Override public void onComplete() {
        result.complete(body.toByteArray());
    }
}
