/*
 * Drives an authentication step, a settings step and a closing step through a Bootstrap that gives
 * up after 30 seconds, and checks what was sent and how the bootstrap ended. startChain links auth
 * to settings to a step that reports itself done as soon as it starts. It gives both real steps a
 * writer that only records the outgoing XML in sent. It records the bootstrap's completion or
 * failure in outcome. The tests then hand replies straight to the steps' onSuccess or onFailure,
 * doing the message dispatcher's job.
 */
package com.brirotro.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brirotro.sdk.bootstrap.AuthCallback;
import com.brirotro.sdk.bootstrap.AuthListener;
import com.brirotro.sdk.bootstrap.Bootstrap;
import com.brirotro.sdk.bootstrap.BootstrapListener;
import com.brirotro.sdk.core3.WakeLockController;
import com.brirotro.sdk.settings.SettingsBootstrap;
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage;
import com.dorsaza.app.digistatgateway.network.channel.IWriter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthBootstrapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();
    private final List<String> outcome = new ArrayList<>();
    /**
     * The writer ignores its callback and only appends the request XML, so sent lists every
     * request in the order the steps wrote them.
     */
    private final IWriter server = (xml, callback) -> sent.add(xml);

    /** The chain as AppManager builds it: auth, then settings, then a last step that ends it. */
    private Bootstrap startChain(AuthBootstrap auth, SettingsBootstrap settings) {
        auth.setNext(settings);
        // Calling onStepDone from start lets the chain end as soon as settings succeeds, so
        // completion depends only on the auth and settings replies.
        settings.setNext(new AuthCallback() {
            private AuthCallback next;

            public AuthCallback getNext() {
                return next;
            }

            public void setNext(AuthCallback next) {
                this.next = next;
            }

            public void start(AuthListener listener) {
                listener.onStepDone(this);
            }
        });
        // Both writers are attached before begin and attachAuth. By the time startChain returns,
        // the first test sees exactly one request, the ClientAuth_RQ.
        auth.onConnected(server);
        settings.onConnected(server);
        // The 30000 ms timeout runs on the main looper. The second test idles it for 29 s and sees
        // no outcome, then for 2 s more and sees "failed".
        Bootstrap bootstrap = new Bootstrap(30000L, new WakeLockController(app));
        bootstrap.begin(new BootstrapListener() {
            public void onBootstrapCompleted(Bootstrap b) {
                outcome.add("completed");
            }

            public void onBootstrapFailed(Bootstrap b) {
                outcome.add("failed");
            }
        });
        bootstrap.attachAuth(auth);
        return bootstrap;
    }

    /**
     * Builds the reply the way it would arrive, by parsing the XML into a WearableMessage.
     */
    private static WearableMessage reply(String xml) {
        WearableMessage message = new WearableMessage();
        message.fromXML(xml);
        return message;
    }

    @Test
    public void authThenSettingsCompleteTheBootstrap() {
        AuthBootstrap auth = new AuthBootstrap();
        SettingsBootstrap settings = new SettingsBootstrap(app);
        startChain(auth, settings);

        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("<WearableMessage command='ClientAuth_RQ' "));

        // An OK reply with version 7/"4.2" and protocol 3/1 is published as ClientAuthResult's
        // current value, and the settings request follows as the second write.
        auth.onSuccess("ClientAuth_RS", reply("<WearableMessage command='ClientAuth_RS' status='OK'><Body>"
                + "<Version code='7' name='4.2'/><Protocol code='3' revision='1'/></Body></WearableMessage>"));
        assertEquals(new ClientAuthResult(new VersionInfo(7, "4.2"), new DeviceSettings(3, 1)), ClientAuthResult.Companion.getCurrent());
        assertTrue(sent.get(1), sent.get(1).startsWith("<WearableMessage command='GetSettings_RQ' "));

        // An empty settings body is enough. Settings succeeds, the closing step reports done at
        // once, and the listener hears "completed".
        settings.onSuccess("GetSettings_RS", reply("<WearableMessage command='GetSettings_RS' status='OK'><Body></Body></WearableMessage>"));
        assertEquals(List.of("completed"), outcome);
    }

    @Test
    public void aRefusedAuthLeavesTheBootstrapToTimeOut() {
        AuthBootstrap auth = new AuthBootstrap();
        startChain(auth, new SettingsBootstrap(app));
        // The dispatcher hands a KO reply to onFailure; the chain goes no further.
        auth.onFailure("ClientAuth_RS", reply("<WearableMessage command='ClientAuth_RS' status='KO' error='denied'><Body></Body></WearableMessage>"));
        // 29 s is still short of the 30000 ms timeout, so the bootstrap has neither completed nor
        // failed yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        // After the KO reply no GetSettings_RQ was ever written.
        assertEquals(1, sent.size());
        assertTrue(outcome.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("failed"), outcome);
    }
}
