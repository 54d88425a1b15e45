package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment: a platform android.app.Fragment whose lifecycle
 * callbacks hand on to the short-named methods that the app overrides.
 */
public class Fragment extends android.app.Fragment {
    /** The hosting activity; non-null only while attached. */
    public h C;

    /** Instantiates the fragment class of the given name with the given arguments. */
    public static Fragment a(Context context, String className, Bundle arguments) {
        return (Fragment) android.app.Fragment.instantiate(context, className, arguments);
    }

    /** Creates the fragment's view. */
    public View a(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** Called on create. */
    public void a(Bundle savedInstanceState) {
    }

    /** Called on attach. */
    public void a(Context context) {
    }

    /** Called on detach. */
    public void a() {
    }

    /** Called on resume. */
    public void n() {
    }

    /** Called on pause. */
    public void o() {
    }

    /** Called on destroy. */
    public void p() {
    }

    /** The hosting activity. */
    public final h f() {
        return (h) getActivity();
    }

    /** A string resource. */
    public final String a(int resId) {
        return getString(resId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        C = (h) context;
        a(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        n();
    }

    @Override
    public void onPause() {
        super.onPause();
        o();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        p();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        a();
        C = null;
    }
}
