/*
 * Shows a pull-to-refresh list of stories fetched as JSON. Tapping a row opens a dialog with the
 * story's full text, and from there a second dialog for writing and posting a summary. The
 * fragment and CeritaAdapter share one ArrayList, so each reload clears and refills that list in
 * place and then notifies the adapter. Story text is fetched only when needed: the list request
 * fills id, title and synopsis, and the detail request later fills isi on the same Cerita object.
 * The detail dialog reads isi to decide whether to fetch, and the summary post sends the user id
 * from AuthManager together with the story id and text.
 */
package com.alriza.app.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alriza.app.R;
import com.alriza.app.adapter.CeritaAdapter;
import com.alriza.app.model.Cerita;
import com.alriza.app.util.ApiClient;
import com.alriza.app.util.AuthManager;
import com.alriza.app.util.NetworkUtils;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click listener, so every row tap goes to showCeritaDialog.
 */
public class FragmentHome extends Fragment implements CeritaAdapter.OnCeritaClickListener {

    private RecyclerView rvCerita;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvEmpty;
    private View loadingOverlay;
    
    private CeritaAdapter adapter;
    /**
     * Passed by reference to the adapter in onViewCreated; it must be changed in place, never
     * reassigned, or the adapter would keep drawing the old list.
     */
    private ArrayList<Cerita> ceritaList = new ArrayList<>();
    /**
     * Created in onViewCreated; submitRingkasan reads the user id from it, so it is null until the
     * view exists.
     */
    private AuthManager authManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        authManager = new AuthManager(requireContext());
        
        rvCerita = view.findViewById(R.id.rvCerita);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        loadingOverlay = view.findViewById(R.id.loadingOverlay);
        
        adapter = new CeritaAdapter(ceritaList, this);
        rvCerita.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvCerita.setAdapter(adapter);
        
        swipeRefresh.setColorSchemeResources(R.color.accent);
        // A pull reruns the same load; loadCerita turns the refresh spinner off in the offline,
        // success and error paths alike.
        swipeRefresh.setOnRefreshListener(this::loadCerita);
        
        // First load; the full-screen overlay appears here only because the list is still empty.
        loadCerita();
    }

    private void loadCerita() {
        // Offline: stop the pull spinner and show the error text in place of the list, without
        // sending any request.
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            swipeRefresh.setRefreshing(false);
            tvEmpty.setText(R.string.error_occurred);
            tvEmpty.setVisibility(View.VISIBLE);
            rvCerita.setVisibility(View.GONE);
            return;
        }
        
        // The overlay is only for a load with nothing on screen; when rows already exist, the
        // swipe spinner is the only progress cue.
        if (ceritaList.isEmpty()) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
        
        ApiClient.get("https://app.example/alriza/cerita.php", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                swipeRefresh.setRefreshing(false);
                loadingOverlay.setVisibility(View.GONE);
                
                try {
                    // A response whose success flag is false leaves the list and its visibility as
                    // they were. A missing success flag, data array, id or judul throws and lands
                    // in the catch, which shows the error text.
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        JSONArray data = obj.getJSONArray("data");
                        // Cleared only after the success check, so a rejected response keeps the
                        // previous rows.
                        ceritaList.clear();
                        
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            Cerita cerita = new Cerita();
                            cerita.setId(item.getInt("id"));
                            cerita.setJudul(item.getString("judul"));
                            // sinopsis is optional and falls back to an empty string. isi is not
                            // read here, so each new Cerita starts with isi null and the detail
                            // dialog will fetch it.
                            cerita.setSinopsis(item.optString("sinopsis", ""));
                            ceritaList.add(cerita);
                        }
                        
                        // An empty data array shows the no-stories text instead of a blank list.
                        if (ceritaList.isEmpty()) {
                            tvEmpty.setText(R.string.no_stories);
                            tvEmpty.setVisibility(View.VISIBLE);
                            rvCerita.setVisibility(View.GONE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);
                            rvCerita.setVisibility(View.VISIBLE);
                            // The adapter holds this same list, so one full refresh redraws every
                            // row.
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    tvEmpty.setText(R.string.error_occurred);
                    tvEmpty.setVisibility(View.VISIBLE);
                    rvCerita.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onError(String error) {
                // Failures follow the offline path, and also hide the overlay that may have been
                // shown for a first load.
                swipeRefresh.setRefreshing(false);
                loadingOverlay.setVisibility(View.GONE);
                tvEmpty.setText(R.string.error_occurred);
                tvEmpty.setVisibility(View.VISIBLE);
                rvCerita.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCeritaClick(Cerita cerita) {
        showCeritaDialog(cerita);
    }

    /**
     * Builds the detail dialog. A null isi means the text has not been fetched yet, so the dialog
     * shows Loading... and keeps the continue button hidden until loadCeritaDetail fills it in.
     */
    private void showCeritaDialog(Cerita cerita) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cerita);
        // Transparent window background, so only the inflated layout is drawn and not the default
        // dialog window background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(true);
        
        TextView tvJudul = dialog.findViewById(R.id.tvJudul);
        TextView tvIsi = dialog.findViewById(R.id.tvIsi);
        MaterialButton btnLanjut = dialog.findViewById(R.id.btnLanjut);
        
        tvJudul.setText(cerita.getJudul());
        tvIsi.setText(cerita.getIsi() != null ? cerita.getIsi() : "Loading...");
        btnLanjut.setVisibility(View.GONE);
        
        if (cerita.getIsi() == null) {
            loadCeritaDetail(cerita, dialog);
        } else {
            btnLanjut.setVisibility(View.VISIBLE);
        }
        
        // Continue closes this dialog before opening the summary dialog, so only one of them is on
        // screen at a time.
        btnLanjut.setOnClickListener(v -> {
            dialog.dismiss();
            showRingkasanDialog(cerita);
        });
        
        dialog.show();
    }

    /**
     * Requests the whole story list again and scans it for the entry with a matching id. It writes
     * isi and sinopsis onto the same Cerita held in ceritaList, so reopening that story skips the
     * fetch until a reload replaces the list with fresh objects.
     */
    private void loadCeritaDetail(Cerita cerita, Dialog dialog) {
        ApiClient.get("https://app.example/alriza/cerita.php", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The fragment may have left its activity while the request was out.
                if (!isAdded()) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        JSONArray data = obj.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            if (item.getInt("id") == cerita.getId()) {
                                cerita.setIsi(item.optString("isi", ""));
                                cerita.setSinopsis(item.optString("sinopsis", ""));
                                
                                // View changes go through runOnUiThread, and the dialog's views
                                // are looked up again here instead of being captured from
                                // showCeritaDialog.
                                requireActivity().runOnUiThread(() -> {
                                    TextView tvIsi = dialog.findViewById(R.id.tvIsi);
                                    tvIsi.setText(cerita.getIsi());
                                    dialog.findViewById(R.id.btnLanjut).setVisibility(View.VISIBLE);
                                });
                                // The scan stops at the first matching id. If no id matches, the
                                // dialog keeps showing Loading... with the button hidden.
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            // A failed detail request changes nothing, so the dialog stays on Loading... until the
            // user cancels it.
            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * The summary dialog is not cancelable, so back presses and outside taps are ignored; it
     * closes only through Batal or a successful submit.
     */
    private void showRingkasanDialog(Cerita cerita) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ringkasan);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        
        TextView tvJudul = dialog.findViewById(R.id.tvJudul);
        EditText etRingkasan = dialog.findViewById(R.id.etRingkasan);
        MaterialButton btnKirim = dialog.findViewById(R.id.btnKirim);
        MaterialButton btnBatal = dialog.findViewById(R.id.btnBatal);
        // This overlay belongs to the dialog layout, not to the fragment's field of the same name.
        View loadingOverlay = dialog.findViewById(R.id.loadingOverlay);
        
        tvJudul.setText("Ringkasan: " + cerita.getJudul());
        
        btnKirim.setOnClickListener(v -> {
            String ringkasan = etRingkasan.getText().toString().trim();
            // Length is checked after trimming, so "   short text   " counts as 10 characters and
            // is rejected with an inline error, and nothing is sent.
            if (ringkasan.length() < 20) {
                etRingkasan.setError("Minimal 20 karakter");
                return;
            }
            
            submitRingkasan(dialog, cerita.getId(), ringkasan, loadingOverlay);
        });
        
        btnBatal.setOnClickListener(v -> dialog.dismiss());
        
        dialog.show();
    }

    /**
     * Posts the summary as a JSON body with user_id, cerita_id and ringkasan; the dialog's overlay
     * stays up until a response or an error arrives.
     */
    private void submitRingkasan(Dialog dialog, int ceritaId, String ringkasan, View loadingOverlay) {
        loadingOverlay.setVisibility(View.VISIBLE);
        
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", authManager.getUserId());
            json.put("cerita_id", ceritaId);
            json.put("ringkasan", ringkasan);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        ApiClient.post("https://app.example/alriza/kirim_ringkasan.php", json.toString(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Returns before touching any views when the fragment is no longer attached,
                // because requireContext would throw in that state.
                if (!isAdded()) return;
                loadingOverlay.setVisibility(View.GONE);
                try {
                    JSONObject obj = new JSONObject(response);
                    // On success the dialog closes. Otherwise the server's message is shown and
                    // the dialog stays open with the text intact for another try; a missing
                    // message field falls through to the generic error toast.
                    if (obj.getBoolean("success")) {
                        Toast.makeText(requireContext(), R.string.summary_submitted, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(requireContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(requireContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                loadingOverlay.setVisibility(View.GONE);
                Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
