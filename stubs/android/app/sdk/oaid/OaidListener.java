// Stand-in for the OAID device-id SDK's callback.
package app.sdk.oaid;

public interface OaidListener {
    void onSuccess(String oaid);

    void onError(Exception error);
}
