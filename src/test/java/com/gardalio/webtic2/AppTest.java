package com.gardalio.webtic2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Runs each job from MainActivity against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String MARIO = "mario.rossi@example.com";
    private static final String ANNA = "anna.bianchi@example.com";
    private StubServer stub;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        stub = new StubServer(0, "stubs/accounts.txt");
        Constants.SERVER = "http://127.0.0.1:" + stub.port() + "/";
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    // Runs the UI thread until the condition holds; the API answers from its own thread.
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
        }
    }

    private MainActivity start() {
        return main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void login(String email, String password) throws InterruptedException {
        ((EditText) main.findViewById(R.id.email)).setText(email);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        click(R.id.login);
    }

    private MainActivity loggedIn(String email, String password) throws InterruptedException {
        stateManager().setIsLogged(false);
        start();
        login(email, password);
        await(() -> screen() instanceof WebticFragment && !text(R.id.email).isEmpty());
        return main;
    }

    private Fragment screen() {
        return stateManager().getCurFragment().getChildFragmentManager().findFragmentById(R.id.tab_container);
    }

    private MyStateManager stateManager() {
        return ((DataManager) RuntimeEnvironment.getApplication()).getStateManager();
    }

    private void click(int id) throws InterruptedException {
        main.findViewById(id).performClick();
        await(() -> true);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    // Waits for a dialog with this message and presses one of its buttons.
    private void answer(int message, int button) throws InterruptedException {
        String expected = main.getString(message);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        await(() -> true);
    }

    private void useDeadServer() {
        stub.stop();
    }

    @Test
    public void startShowsLoginOrAccount() throws Exception {
        start();
        assertTrue(screen() instanceof LoginFragment);
        stateManager().setUsername(MARIO);
        stateManager().setPassword("segreta");
        stateManager().setIsLogged(true);
        start();
        assertTrue(screen() instanceof WebticFragment);
    }

    @Test
    public void loginRefusesEmptyFieldAndWrongPassword() throws Exception {
        start();
        login(MARIO, "");
        answer(R.string.CampiVuoti, AlertDialog.BUTTON_NEGATIVE);
        login(MARIO, "sbagliata");
        answer(R.string.LoginError, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen() instanceof LoginFragment);
        loggedIn(MARIO, "segreta");
        assertTrue(stateManager().isLogged());
    }

    @Test
    public void accountShowsDataAndHidesBlankRows() throws Exception {
        loggedIn(MARIO, "segreta");
        Spanned welcome = (Spanned) ((TextView) main.findViewById(R.id.welcome)).getText();
        assertEquals("Benvenuto Mario Rossi", welcome.toString());
        assertEquals("Mario Rossi", welcome.subSequence(welcome.getSpanStart(welcome.getSpans(0, welcome.length(), StyleSpan.class)[0]), welcome.length()).toString());
        String[] shown = {MARIO, "Maschio", "17/03/1985", "Brescia", "25121", "Brescia", "Italia"};
        int[] ids = {R.id.email, R.id.sesso, R.id.datanascita, R.id.citta, R.id.cap, R.id.provincia, R.id.nazione};
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], text(ids[i]));
        loggedIn(ANNA, "password1");
        for (int id : new int[]{R.id.sesso_view, R.id.sesso_line, R.id.datanascita_view, R.id.datanascita_line, R.id.citta_view,
                R.id.cap_line, R.id.provincia_view, R.id.nazione_line})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }

    @Test
    public void loadErrorOkGoesToLoginAndRetryReloads() throws Exception {
        loggedIn(MARIO, "segreta");
        String server = Constants.SERVER;
        Constants.SERVER = "http://127.0.0.1:1/";
        start();
        answer(R.string.ServerError, AlertDialog.BUTTON_NEUTRAL);
        Constants.SERVER = server;
        answer(R.string.ServerError, AlertDialog.BUTTON_NEUTRAL);
        await(() -> text(R.id.citta).equals("Brescia"));
        useDeadServer();
        start();
        answer(R.string.ServerError, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen() instanceof LoginFragment);
        assertFalse(stateManager().isLogged());
    }
}
