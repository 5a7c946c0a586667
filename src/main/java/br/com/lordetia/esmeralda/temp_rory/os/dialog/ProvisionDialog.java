/*
 * Collects a tag, a CTO, an ONU model and a serial number or MAC address, then sends a Provision
 * request for the main data's OS id and reports the returned credentials. The setup methods run as
 * a chain before the dialog exists, and they store views in fields that the request callbacks and
 * provision read later. Picking a CTO from the suggestions fires a CTOInfo request, and its reply
 * reveals the info section and fills the ONU model choices. The provision button checks all four
 * fields in order before sending.
 */
package br.com.lordetia.esmeralda.temp_rory.os.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.CTO;
import br.com.lordetia.esmeralda.rest.requests.CTOInfo;
import br.com.lordetia.esmeralda.rest.requests.Provision;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.CTOAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.ONUModelAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.throwable.HttpErrorException;
import br.com.lordetia.esmeralda.widgets.CustomAutoCompleteTextView;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.DelayAutoCompleteTextView;
import br.com.lordetia.esmeralda.widgets.ScannableEditText;

import com.redmadrobot.inputmask.MaskedTextChangedListener;
import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy;
import com.redmadrobot.inputmask.model.Notation;

import java.util.Collections;
import java.util.regex.Pattern;

public class ProvisionDialog {

    private ComponentActivity activity;
    private AlertDialog dialog;
    private MainData mainData;
    private DelayAutoCompleteTextView ctoField;
    private CustomAutoCompleteTextView onuModel;
    private TextView manufacturer;
    private View ctoInfoLayout;
    private EditText macAddress;
    private EditText tagView;

    public static void show(ComponentActivity activity, MainData mainData) {
        var dialog = new ProvisionDialog();
        dialog.activity = activity;
        dialog.mainData = mainData;
        dialog.show();
    }

    private void show() {
        var dialogView = activity.getLayoutInflater().inflate(R.layout.provisioning_dialog, null);
        // Every setup step must finish before the dialog is shown, since later handlers such as
        // loadCTOInfo use macAddress, onuModel and manufacturer.
        setupCTOView(dialogView)
                .setupMacAddressView(dialogView)
                .setupTagView(dialogView)
                .setupCTOInfoView(dialogView);

        // When the guidelines contain a tag, it is prefilled and focus starts on the CTO field.
        // Otherwise the tag field gets "TAG" and the focus, and that value still fails the
        // four-character check until more is typed.
        var requestedFocus = tagView;
        var suggestedTag = getSuggestedTag();
        if (suggestedTag == null)
            suggestedTag = "TAG";
        else
            requestedFocus = ctoField;
        tagView.setText(suggestedTag);

        dialog = new CustomDialogBuilder(activity)
                .setView(dialogView)
                .setPositiveButton(R.string.provision, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        // Attached after show so the dialog stays open when a check in provision fails.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> provision());
        requestedFocus.requestFocus();
        // Puts the cursor at the end of the focused field's text.
        requestedFocus.setSelection(requestedFocus.getText().length());
    }

    private String getSuggestedTag() {
        if (mainData.getGuidelines() != null) {
            // Takes the first word that starts with TAG and has at least one more word character,
            // e.g. "use TAG1234 here" gives "TAG1234"; a bare "TAG" does not match.
            var pattern = Pattern.compile("\\b(TAG\\w+)\\b");
            var matcher = pattern.matcher(mainData.getGuidelines());
            if (matcher.find())
                return matcher.group(1);
        }
        return null;
    }

    private void loadCTOInfo(View dialogView, CTO cto) {
        var progressDialog = CustomDialogBuilder.progressDialog(
                activity,
                "Aguarde enquanto as informações da CTO são carregadas..."
        );

        // Both callbacks dismiss the progress dialog before doing anything else.
        var request = new CTOInfo(activity, mainData.getOSId(), cto.getId()) {
            @Override
            public void onPost(Context context, RequestManager.TaskInfo requestManager) {
                progressDialog.dismiss();

                var info = this.response;
                ctoInfoLayout.setVisibility(View.VISIBLE);
                manufacturer.setText(info.manufacturer);
                // Replaces the ONU model choices with those returned for the selected CTO.
                onuModel.setAdapter(new ONUModelAdapter(activity, info.onuModels));
                // With a default model, focus skips straight to the MAC field. Without one, the
                // model field is emptied and focused, and its focus listener then opens the
                // dropdown.
                if (info.defaultModel != null) {
                    onuModel.setText(info.defaultModel);
                    macAddress.requestFocus();
                } else {
                    onuModel.setText("");
                    onuModel.requestFocus();
                }
            }

            @Override
            public void onFailure(Context context, RequestManager.TaskInfo requestManager) {
                progressDialog.dismiss();

                new CustomDialogBuilder(activity).create(
                        "Busca Informações CTO",
                        "Falha ao buscar informações da CTO:\n" + requestManager.error.getMessage(),
                        "OK", null, null, null
                );

                // Empties the CTO field, so another CTO has to be picked from the suggestions.
                ctoField.setText("");
            }
        };

        RequestManager.getInstance(activity).send(request, activity);
    }

    private void sendAlert(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    //region CTO Field Setup

    private ProvisionDialog setupCTOView(View dialogView) {
        ctoField = dialogView.findViewById(R.id.cto);
        // Suggestions start only after three characters are typed.
        ctoField.setThreshold(3);
        ctoField.setHint("Digite pelo menos 3 caracteres");

        var adapter = new CTOAdapter(activity);
        ctoField.setAdapter(adapter);

        // The validator runs when the field loses focus. Text that matches none of the adapter's
        // names raises an alert, and fixText empties the field.
        ctoField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                var cto = adapter.getFromName(text.toString());
                if (cto == null) {
                    sendAlert("Digite pelo menos 3 caracteres" +
                            " e selecione uma das opções.");
                    return false;
                }
                return true;
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return "";
            }
        });

        var ctoLoading = (ProgressBar) dialogView.findViewById(R.id.cto_loading);
        ctoField.setLoadingIndicator(ctoLoading);

        // Only picking a suggestion loads CTO info; typing a full name by hand does not.
        ctoField.setOnItemClickListener((parent, view, position, id) -> {
            var cto = adapter.getItem(position);
            loadCTOInfo(dialogView, cto);
        });

        return this;
    }

    //endregion

    //region CTO Info Field Setup

    private ProvisionDialog setupCTOInfoView(View dialogView) {
        ctoInfoLayout = dialogView.findViewById(R.id.cto_info_layout);

        manufacturer = ctoInfoLayout.findViewById(R.id.manufacturer);

        onuModel = ctoInfoLayout.findViewById(R.id.onu_model);
        // Each time the field gains focus, it refilters with its current text and opens the
        // dropdown, so the choices appear without typing.
        onuModel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onuModel.performFiltering(onuModel.getText(), 0);
                    onuModel.showDropDown();
                }
            }
        });
        onuModel.setOnItemClickListener((parent, view, position, id) -> {
            macAddress.requestFocus();
        });

        return this;
    }

    //endregion

    //region MAC Address Field Setup

    private ProvisionDialog setupMacAddressView(View dialogView) {
        macAddress = dialogView
                .<ScannableEditText>findViewById(R.id.mac_address)
                .getEditText();
        macAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        var notationList = Collections.singletonList(new Notation('H', "0123456789ABCDEF", false));

        // AllCaps runs before the watchers, so letters reach the hex check already upper-cased.
        macAddress.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        macAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds the text without colons or other non-alphanumeric characters. When the
                // result is hexadecimal and at most 12 characters long, a colon goes after every
                // two characters, e.g. "aabbcc" becomes "AA:BB:CC". Longer or non-hex input, such
                // as a serial number, stays without separators.
                var text = s.toString().replaceAll(":", "");

                var sb = new StringBuilder();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (Character.isLetterOrDigit(c))
                        sb.append(c);
                }
                text = sb.toString();

                if (onlyHexadecimal(text) && text.length() <= 12) {
                    sb = new StringBuilder();
                    for (int i = 0; i < text.length(); i++) {
                        if (i > 0 && i % 2 == 0)
                            sb.append(":");
                        sb.append(text.charAt(i));
                    }
                    text = sb.toString();
                }

                // setText runs this watcher again; returning once the text is already in its final
                // form stops the repetition.
                if (text.equals(s.toString()))
                    return;

                macAddress.setText(text);
            }
        });

        // A second watcher applies a mask of six colon-separated pairs, where the notation above
        // defines 'H' as one digit or upper-case A–F.
        var listener = new MaskedTextChangedListener(
                "[HH]:[HH]:[HH]:[HH]:[HH]:[HH]",
                Collections.singletonList("[----------------][HHHH]"),
                notationList,
                AffinityCalculationStrategy.WHOLE_STRING,
                false,
                macAddress,
                null,
                null
        );
        macAddress.addTextChangedListener(listener);
        macAddress.setHint("Somente números e letras");

        return this;
    }

    //endregion

    //region Tag Field Setup

    private ProvisionDialog setupTagView(View dialogView) {
        tagView = dialogView.findViewById(R.id.tag);
        // Filters run in order, so text is upper-cased first. Any non-alphanumeric character
        // discards the whole inserted chunk, e.g. pasting "TAG-1" inserts nothing and keeps the
        // text it was typed over.
        tagView.setFilters(new InputFilter[]{
                new InputFilter.AllCaps(),
                (charSequence, start, end, spanned, dstart, dend) -> {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(charSequence.charAt(i)))
                            return spanned.subSequence(dstart, dend);
                    }
                    return null;
                }
        });
        return this;
    }

    //endregion

    //region Provision Callback

    private void provision() {
        // The checks run in the order tag, CTO, ONU model, then serial/MAC. The first failure
        // shows an alert and keeps the dialog open.
        String tag = tagView.getText().toString();
        if (tag.length() < 4) {
            sendAlert("Preencha a TAG.");
            return;
        }

        var ctoAdapter = (CTOAdapter) ctoField.getAdapter();
        // The CTO is resolved from the field's text through the adapter, so text that matches no
        // loaded suggestion fails here.
        var cto = ctoAdapter.getFromName(ctoField.getText().toString());
        if (cto == null) {
            sendAlert("Selecione a CTO.");
            return;
        }

        String packageName = onuModel.getText().toString();
        var onuAdapter = (ONUModelAdapter) onuModel.getAdapter();
        if (!onuAdapter.isValid(packageName)) {
            sendAlert("Selecione o modelo da ONU.");
            return;
        }

        if (!isValidSerialMAC(macAddress.getText().toString())) {
            sendAlert("Número serial ou endereço MAC inválido."
                    + " Deve possuir pelo menos 4 caracteres e os últimos"
                    + " 4 caracteres devem ser hexadecimais.");
            return;
        }

        var progressDialog = CustomDialogBuilder.progressDialog(
                activity,
                "Aguarde enquanto o provisionamento é realizado..."
        );

        // The MAC field's text is sent as it appears in the field, colons included.
        var request = new Provision(
                activity,
                mainData.getOSId(),
                tag,
                cto.getId(),
                macAddress.getText().toString(),
                packageName
        ) {
            @Override
            public void onPost(Context context, RequestManager.TaskInfo requestManager) {
                progressDialog.dismiss();
                // On success both the progress dialog and this dialog close. On failure only the
                // progress dialog closes, so the user can correct the fields and try again.
                dialog.dismiss();

                var info = this.getResponse();
                // The first entry already ends with a newline and join adds another, which leaves
                // a blank line under the heading.
                showProvisioningResult(String.join("\n",
                        "Provisionamento concluído com sucesso.\n",
                        "Usuário PPoE: " + info.user,
                        "Senha: " + info.password,
                        "VLAN: " + info.vLan
                ));
            }

            @Override
            public void onFailure(Context context, RequestManager.TaskInfo requestManager) {
                progressDialog.dismiss();
                // The failure's error is cast to HttpErrorException to read its message.
                var error = (HttpErrorException) requestManager.error;
                showProvisioningResult("Falha ao tentar provisionar:\n" + error.getMessage());
            }
        };
        RequestManager.getInstance(activity).send(request, activity);
    }

    private void showProvisioningResult(String message) {
        new CustomDialogBuilder(activity)
                .create(
                        "Provisionamento",
                        message,
                        "OK",
                        null,
                        null,
                        null
                )
                .setCancelable(false);
    }

    //endregion

    //region Helpers

    private boolean onlyHexadecimal(String text) {
        // rejects any character above 'F'; expects upper-case letters and digits only
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) > 'F')
                return false;
        return true;
    }

    private boolean isValidSerialMAC(String text) {
        // After the colons are removed, the value needs at least four characters, and its last
        // four must be hexadecimal. For example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", whose
        // tail "EEFF" passes, while "AB1" fails on length.
        text = text.replaceAll(":", "");

        if (text.length() < 4)
            return false;

        text = text.substring(text.length() - 4);
        return onlyHexadecimal(text);
    }

    //endregion
}
