/*
 * Shows the device IMEI and a login button. Pressing the button swaps it for a progress bar and
 * starts the Login task. The fragment then reacts to that task's events on the shared bus: a
 * dialog event shows its message, and the final event either opens HomeActivity, queues the
 * service-order list request and closes this activity, or brings the button back.
 */
package br.com.lordetia.esmeralda;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import br.com.lordetia.esmeralda.events.LoginPostExecute;
import br.com.lordetia.esmeralda.events.LoginShowDialog;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSList;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import com.squareup.otto.Subscribe;

/**
 * The first screen of the app. It shows app name, device's imei
 * and 'entrar' button.
 *
 */
public class MainFragment extends Fragment {

    View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_main, container, false);

        Button entrarButton = (Button)rootView.findViewById(R.id.button_entrar);
        entrarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setLoading(true);
                new Login(getActivity()).execute("");
            }
            
        });

        updateImeiText();

        // Registered here and unregistered in onDestroyView, so events are received only while the
        // view exists.
        MyApplication.bus.register(this);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		MyApplication.bus.unregister(this);
		super.onDestroyView();
	}

	@Subscribe
	public void onShowDialog(final LoginShowDialog event) {
        final FragmentActivity activity = getActivity();
		// getActivity is null once the fragment is detached, and the event is then dropped. The
		// bus accepts posts from any thread, so the dialog is built inside runOnUiThread.
		if (activity != null) {
            activity.runOnUiThread(() -> new CustomDialogBuilder(activity)
                    .setPositiveButton("Fechar")
                    .setMessage(event.getMessage()).setTitle(event.getTitle())
                    .setCancelable(true).create().show());
        }
	}

	@Subscribe
	public void onPostExecute(final LoginPostExecute event) {
        final FragmentActivity activity = getActivity();
		if (activity != null) {
            activity.runOnUiThread(() -> {
                // A failed login only restores the button, so the user can tap it again.
                if (event.isAuthSuccess()) {
                    activity.startActivity(new Intent(activity, HomeActivity.class));
                    RequestManager.getInstance(activity).enqueue(new OSList(activity));
                    activity.finish();
                } else {
                    setLoading(false);
                }
            });
        }
	}

	//  Loading circle instead of the “ENTRAR” button.
	private void setLoading(boolean loading) {
        // Looks up the views in the activity's content view rather than in rootView, so the
        // fragment must still be attached.
        View rootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
		ProgressBar bar = rootView.findViewById(R.id.login_progress_bar);
		Button loginButton = rootView.findViewById(R.id.button_entrar);
		if (loading) {
			loginButton.setVisibility(View.INVISIBLE);
			bar.setVisibility(View.VISIBLE);
		} else {
			loginButton.setVisibility(View.VISIBLE);
			bar.setVisibility(View.INVISIBLE);
		}
	}

	public void updateImeiText() {
		// Groups the IMEI digits in blocks of four.
		TextView imeiText = rootView.findViewById(R.id.device_imei);
		String imeiNumber = Device.getIMEI(getActivity());
        // The IMEI must have at least 12 characters, because the last insert is at index 14 after
        // two spaces were added. For example, 123456789012345 becomes 1234 5678 9012 345.
        StringBuilder sb = new StringBuilder(imeiNumber);
        sb.insert(4, ' ');
        sb.insert(9, ' ');
        sb.insert(14, ' ');
		imeiText.setText("IMEI "+sb.toString());
	}
}
