/*
 * Receives application-wide events from the core Main layer and mostly passes them to the RCI
 * server's main observer, while some first update the shared DispatchRciApp state. Configuration
 * callbacks store, apply and persist configuration. Manager-available callbacks hand the newly
 * ready manager to the RCI server and register a forwarding observer on it.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class is a listener interface for application level related externally visible events,
 * generated from the lower layer.
 */
public final class MainObserver implements Main.Observer {

    /**
     * Fetched once in the constructor, so app.rcServer must already be set when this observer is
     * built.
     */
    private com.milalia.eptt.rci.notify.MainObserver rciObserver;

    private DispatchRciApp app;

    public MainObserver(DispatchRciApp app) {
        this.app = app;
        this.rciObserver = app.rcServer.getMainObserver();
    }

    @Override
    public final void error(int result, String error) { rciObserver.error(result, error); }

    @Override
    public final void sessionStateChange(int state) {
        // The app is updated first, then the RCI observer is notified of the same state.
        app.sessionStateChange(state);
        rciObserver.sessionStateChange(state);
    }

    @Override
    public final void serviceStateUpdate() { rciObserver.serviceStateUpdate(); }

    @Override
    public final void listData(List data) { rciObserver.listData(data); }

    @Override
    public final void presenceUpdate(List data) { rciObserver.presenceUpdate(data); }

    @Override
    public final void storeProvisionConfiguration(Configuration.ProvisionInfo prv) {
        // The new provisioning info replaces the app's copy, is passed to ConfigurationHelper and
        // is then written to the config file.
        app.provisionConfig = prv;
        ConfigurationHelper.setProvisionConfig(app.provisionConfig);
        app.configFile.writeProvisionConfig(app.provisionConfig);
    }

    @Override
    public final void storeUserConfiguration(Configuration updated) {
        Debug.debug1(8, "MO: StoreConfig: ", updated);

        // Debug settings are taken from the incoming update before it is merged into the stored
        // configuration.
        app.processSendDebug(updated);

        if (app.config == null) {
            app.config = new Configuration();
        }

        app.config.copyWithVersionCompare(updated);
        app.supportUploader.setUrl(null);

        ConfigurationHelper.setConfiguration(app.config, app.localConfig, app.voice);
        ConfigurationHelper.processFeatureKeys(app.main, app.platformInfo);
        ConfigurationHelper.setSettingsFromJson();

        // The RCI server's username is changed only when the merged configuration carries one.
        if (app.config.username != null) {
            app.rcServer.setUsername(app.config.username);
        }

        // The write comes last, so the file holds the merged configuration with local settings and
        // service states.
        app.configFile.writeConfigurationJsonFile(app.config, app.localConfig, app.serviceStates);
    }

    @Override
    public final void softwareUpgradeAvailable(int viaPoC) { rciObserver.softwareUpgradeAvailable(viaPoC); }

    @Override
    public final void featureSupported(int feature) {
        rciObserver.featureSupported(feature);
    }

    @Override
    public final String getPassword() { return app.localConfig.password;  }

    /**
     * Hashes one byte of the request method, the nonce's low byte and then its next byte, the
     * local password bytes and the challenge. For serverNonce 700: 700 / 256 is 2, 2 << 8 is 512,
     * so the bytes are 188 and 2. If the SHA algorithm is unavailable, the challenge is returned
     * unchanged.
     */
    @Override
    public final byte[] getChallengeResponse(int rqstMethod, int serverNonce, byte[] challenge) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update((byte)rqstMethod);
            digest.update((byte)(serverNonce - (((serverNonce / 256)) << 8)));
            digest.update((byte)(serverNonce / 256));
            digest.update(app.localConfig.password.getBytes());
            digest.update(challenge);
            byte[] result = digest.digest();
            Debug.debug3(32, "Digest: ", "(", result.length, ")");

            return result;
        }
        catch (NoSuchAlgorithmException e) {}
        Debug.debug0(8, "GetChallengeResponse failed");
        return challenge;
    }

    @Override
    public final void lowerLayerUp() { rciObserver.lowerLayerUp(); }

    @Override
    public final void userAuthenticationRequired(String authUrl, String token) {
    }

    @Override
    public final void setThreadPriority() { /** No -OP */ }

    @Override
    public final void listManagerAvailable() {
        // Each call gives the manager to the RCI server and registers a new ListManagerObserver on
        // it.
        app.rcServer.setListManager(app.main.getListManager());
        app.main.getListManager().registerObserver(new ListManagerObserver(app));
        rciObserver.listManagerAvailable();
    }

    @Override
    public final void locationManagerAvailable() {
        // The location manager may be null.
        app.rcServer.setLocationManager(app.main.getLocationManager());
        // The server is given the location manager even when it is null, but the observer is
        // registered and clients are notified only when it exists.
        if (app.main.getLocationManager() != null) {
            app.main.getLocationManager().registerObserver(new LocationManagerObserver(app));
            rciObserver.locationManagerAvailable();
        }
    }

    @Override
    public final void messageManagerAvailable() {
        app.rcServer.setMessageManager(app.main.getMessageManager());
        app.main.getMessageManager().registerObserver(new MessageManagerObserver(app));
        rciObserver.messageManagerAvailable();
    }

    @Override
    public final void transactionProcessorStateChange(int state) {
        rciObserver.transactionProcessorStateChange(state);
    }

}
