/*
 * Shows a swipe-refreshable list of student records, each a list of key/value fields, and lets the
 * user edit a record and replace its photo. The fragment is the UpdatesView for StudentsPresenter.
 * onViewCreated builds the views and adapter, chooses a class section according to the user's role
 * id, and then calls onRefresh, which has the presenter refill the shared studentFields list.
 * showFieldsDialog opens StudentDetailsDialog for one record. A photo taken with the camera or
 * picked from the gallery returns through onActivityResult, is rescaled and re-saved, and is then
 * uploaded with uploadToS3; the returned URL is set on that dialog. The presenter is detached when
 * the view or the fragment is destroyed, so late replies are ignored.
 */
package app.almanac.updates;

import com.afollestad.materialdialogs.MaterialDialog;
import app.util.ImageUtils;
import app.util.MessageUtils;
import app.fragment.BaseFragment;
import app.storage.StoragePaths;
import app.prefs.UserPreferences;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.StudentListAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.common.StudentCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.filepicker.FilePicker;
import com.zennolix.models.Specification;
import com.zennolix.models.StudentKeyValue;
import com.zennolix.networkOperations.ApiRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AlmanacUpdatesFragment extends BaseFragment implements UpdatesView, SwipeRefreshLayout.OnRefreshListener {

    // Display labels for known student field keys
    public static HashMap<String, String> fieldLabels = new HashMap<>();

    private View rootView;
    private Dialog profileDialog;
    private StudentListAdapter adapter;
    private StudentsPresenter presenter;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * One inner list per student, in display order. The presenter clears and refills this same
     * object through getStudentFields, so it is changed in place and never reassigned. Edits from
     * StudentDetailsDialog replace entries by position.
     */
    private ArrayList<ArrayList<StudentKeyValue>> studentFields = new ArrayList<>();
    private BottomSheetDialog specificationSheet;
    private ArrayList<Specification> specifications;
    private TextView filterView;
    private Specification selectedSpecification;
    /**
     * The most recently opened details dialog. uploadImage does nothing while this is null, so a
     * photo that arrives before any record has been opened is dropped.
     */
    private StudentDetailsDialog uploadDialog;
    /**
     * Position of selectedSpecification in specifications. The picker compares a tapped row with
     * it, so reselecting the section already shown does not reload it.
     */
    private int selectedIndex = 0;

    static {
        fieldLabels.put("roll_no", "Roll No.");
        fieldLabels.put("first_name", "First Name");
        fieldLabels.put("last_name", "Last Name");
        fieldLabels.put("f_first_name", "Father First Name");
        fieldLabels.put("f_last_name", "Father Last Name");
        fieldLabels.put("m_first_name", "Mother First Name");
        fieldLabels.put("m_last_name", "Mother Last Name");
        fieldLabels.put("mobile_no", "Mobile No.");
        fieldLabels.put("DOB", "DOB");
        fieldLabels.put("contact_address", "Contact Address");
        fieldLabels.put("permanent_address", "Permanent Address");
        fieldLabels.put("registration_number", "Registration No.");
        fieldLabels.put("gender", "Gender");
        fieldLabels.put("application_downloaded", "Application Downloaded");
    }

    /**
     * Opens a still-photo camera that submits the first shot with no retry and saves into
     * StoragePaths.captureDir. The file comes back to onActivityResult, where it is rescaled
     * before upload.
     */
    private void launchCamera() {
        com.afollestad.materialcamera.MaterialCamera materialCamera = new com.afollestad.materialcamera.MaterialCamera(getActivity());
        materialCamera.allowRetry(false);
        materialCamera.autoSubmit(true);
        materialCamera.saveDir(
                StoragePaths.captureDir);
        materialCamera.stillShot();
        materialCamera.start(91);
    }

    /**
     * Allows exactly one photo, with videos, documents and GIFs hidden. The chosen path returns to
     * onActivityResult in the "SELECTED_PHOTOS" list extra.
     */
    private void launchGalleryPicker() {
        FilePicker filePicker = FilePicker.getInstance();
        filePicker.setTheme(R.style.AcitionBarAppTheme);
        filePicker.setMaxSelection(1);
        filePicker.setShowVideos(false);
        filePicker.showDocs(false);
        filePicker.showGifs(false);
        filePicker.enableCamera(true);
        filePicker.setAllowFolders(true);
        filePicker.pickPhoto(getActivity(), 92);
    }

    /**
     * Needs specifications and selectedSpecification set first. It shows the section label, syncs
     * selectedIndex and loads that section's students. If the current specification is not in the
     * list, indexOf gives -1, so any row tapped in the picker counts as a change.
     */
    private void showFilter() {
        filterView.setVisibility(View.VISIBLE);
        filterView.setText(selectedSpecification.toString());
        selectedIndex = specifications.indexOf(selectedSpecification);
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpecificationPicker();
            }
        });
        onRefresh();
    }

    /**
     * Runs a 700 ms circular reveal on the dialog content. The centre is horizontally at
     * ivEditPhoto's middle and 100 px below its bottom edge. The radius is the view's diagonal, so
     * the circle reaches every corner from a centre inside the view; a 300×400 view gives 500.
     * Opening grows from 0 and makes the view visible. Closing shrinks to 0, then hides the view
     * and dismisses profileDialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void animateProfileReveal(final View view, boolean isOpen, ImageView ivEditPhoto) {
        int finalRadius = (int) Math.hypot(view.getWidth(), view.getHeight());
        int cx = (int) (ivEditPhoto.getX() + ivEditPhoto.getWidth() / 2);
        int cy = (int) ivEditPhoto.getY() + ivEditPhoto.getHeight() + 100;
        Animator anim;
        if (isOpen) {
            anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
            view.setVisibility(View.VISIBLE);
        } else {
            // Hide the view and close the dialog once the reveal has collapsed
            anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, finalRadius, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.INVISIBLE);
                    if (profileDialog != null && profileDialog.isShowing())
                        profileDialog.dismiss();
                }
            });
        }
        anim.setDuration(700);
        anim.start();
    }

    /**
     * Nothing happens if the file is missing or no details dialog exists. Otherwise it previews
     * the file and shows the uploading indicator. Home-screen events stay disabled until the reply
     * arrives. Whatever the outcome, the reply re-enables events, hides the indicator and deletes
     * the local copy. Only on success is the result, cast to String, set as the dialog's image.
     */
    private void uploadImage(final File file) {
        if (!file.exists() || uploadDialog == null)
            return;
        getHomeActivity().disableEvents();
        uploadDialog.loadImage(file);
        uploadDialog.setUploadingVisibility(View.VISIBLE);
        ApiRequest.uploadToS3(mContext,
                file, false, new ApiRequest.ApiRequestListener() {
                    @Override
                    public void result(boolean success, Object result) {
                        getHomeActivity().enableEvents();
                        uploadDialog.setUploadingVisibility(View.GONE);
                        if (file.exists())
                            file.delete();
                        if (success) {
                            uploadDialog.setImage((String) result);
                        }
                    }
                });
    }

    /**
     * Known keys get their fixed label. Others only have underscores turned into spaces, with case
     * kept, so "blood_group" becomes "blood group".
     */
    public static String getLabel(String key) {
        String val = fieldLabels.get(key);
        if (val == null) {
            val = key.replace("_", " ");
        }
        return val;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the presenter's view makes any students request still in flight drop its reply.
        presenter.detach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also detached here because the view can be torn down while the fragment object lives on.
        // A new presenter is created in onViewCreated when the view returns.
        presenter.detach();
    }

    @Override
    public void onRefresh() {
        presenter.refresh();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        rootView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gray_more_light));
        // Created before setGUI registers this fragment as the swipe listener, whose onRefresh
        // calls the presenter.
        presenter = new StudentsPresenter(this);
        setGUI(view);
        setAdapter();
        UserPreferences preferences = getHomeActivity().userInfo;
        // Role id 5 has no section filter and loads immediately. Role id 4 takes its sections from
        // the user's stored specification string. Any other role uses the section cache, or
        // fetches the sections from the server when the cache is empty.
        if (preferences.getRoleId() == 5) {
            filterView.setVisibility(View.GONE);
            onRefresh();
        } else if (preferences.getRoleId() == 4) {
            ClassSectionCache classSectionCache = ClassSectionCache.getInstance(preferences.getSpecification());
            specifications = classSectionCache.getSpecifications();
            // With no sections the filter stays hidden and nothing is loaded, because
            // getSpecificationId needs a selected specification.
            if (specifications.size() < 1) {
                MessageUtils.showMessage(rootView, "Class section list not found");
                return;
            }
            selectedSpecification = classSectionCache.getCurrentSpecification();
            showFilter();
        } else {
            // Starts from the cache built on an empty JSON array. If it yields no sections, the
            // list is requested for the school code below.
            ClassSectionCache classSectionCache = ClassSectionCache.getInstance("[]", true);
            specifications = classSectionCache.getSpecifications();
            if (specifications.size() < 1) {
                // Swiping is enabled while the sections load and disabled if the request fails,
                // because no section would be selected for a refresh to use.
                swipeRefresh.setEnabled(true);
                ApiRequest.getClassSections(mContext,
                        preferences.getSchoolCode(), 1000, new ApiRequest.ApiRequestListener() {
                            @Override
                            public void result(boolean success, Object result) {
                                if (success) {
                                    // Resetting first makes the next getInstance build the cache
                                    // from the fetched JSON instead of returning the one built
                                    // from the empty array.
                                    ClassSectionCache.reset();
                                    ClassSectionCache classSectionCache = ClassSectionCache.getInstance((String) result, true);
                                    specifications = classSectionCache.getSpecifications();
                                    selectedSpecification = classSectionCache.getCurrentSpecification();
                                    showFilter();
                                } else {
                                    swipeRefresh.setEnabled(false);
                                }
                            }
                        });
                return;
            }
            selectedSpecification = classSectionCache.getCurrentSpecification();
            showFilter();
        }
    }

    /**
     * Must run after setGUI, which looks up recyclerView.
     */
    public void setAdapter() {
        adapter = new StudentListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHomeScreen()));
        recyclerView.setAdapter(adapter);
    }

    public void setGUI(View view) {
        recyclerView = view.findViewById(R.id.updates);
        swipeRefresh = view.findViewById(R.id.swiperefersh);
        emptyView = view.findViewById(R.id.llEmptyView);
        swipeRefresh.setOnRefreshListener(this);
        TextView noRecord = view.findViewById(R.id.tvNoRecord);
        noRecord.setText(R.string.student_record_not_found);
        filterView = view.findViewById(R.id.tvFilter);
    }

    public void showSpecificationPicker() {
        // Returns early while a sheet is showing, so repeated taps on the filter do not stack
        // sheets.
        if (specificationSheet != null && specificationSheet.isShowing())
            return;
        // The sheet lists specifications by their toString text.
        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView lvList = view.findViewById(R.id.mBottomList);
        ArrayAdapter<Specification> listAdapter = new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row,
                specifications);
        lvList.setAdapter(listAdapter);
        MyTextView cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (specificationSheet != null && specificationSheet.isShowing())
                    specificationSheet.dismiss();
            }
        });
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (specificationSheet != null && specificationSheet.isShowing())
                    specificationSheet.dismiss();
                // Tapping the current row only closes the sheet. A different row updates the
                // selection and label, then reloads.
                if (selectedIndex != position) {
                    selectedIndex = position;
                    selectedSpecification = specifications.get(selectedIndex);
                    filterView.setText(selectedSpecification.toString());
                    // Emptying the list before the reload stops the previous section's rows from
                    // showing meanwhile. If the fetch then fails, the list stays empty and the
                    // presenter shows the no-record view.
                    studentFields.clear();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    onRefresh();
                }
            }
        });
        specificationSheet = new BottomSheetDialog(mContext);
        specificationSheet.setContentView(view);
        specificationSheet.show();
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    public void showImageSourceDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.title(R.string.select_option);
        builder.items(new String[]{"Capture", "Gallery"});
        builder.itemsColor(Color.BLACK);
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                BaseActivity activity = getHomeScreen();
                if (position == 0) {
                    boolean hasPermissions = activity.checkCameraPermissions(new BaseActivity.PermissionListener() {
                        @Override
                        public void onPermissionResult(boolean granted) {
                            if (granted) {
                                launchCamera();
                            }
                        }
                    });
                    if (hasPermissions) {
                        launchCamera();
                    }
                } else {
                    boolean hasPermissions = activity.checkReadWritePermissions(new BaseActivity.PermissionListener() {
                        @Override
                        public void onPermissionResult(boolean granted) {
                            if (granted) {
                                launchGalleryPicker();
                            }
                        }
                    });
                    if (hasPermissions) {
                        launchGalleryPicker();
                    }
                }
            }
        });
        builder.show();
    }

    @Override
    public void showProfileImage(String url, final ImageView ivEditPhoto) {
        if (profileDialog != null && profileDialog.isShowing())
            profileDialog.dismiss();

        final View view = View.inflate(mContext,
                R.layout.dialog_change_profile_image, null);

        // The content is at least three quarters of the screen width, so 810 px on a 1080 px wide
        // display.
        double width = getResources().getDisplayMetrics().widthPixels * 0.75;
        view.setMinimumWidth((int) width);
        profileDialog = new Dialog(mContext);
        profileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        profileDialog.setContentView(view);
        profileDialog.setCanceledOnTouchOutside(false);

        FrameLayout.LayoutParams marginLayoutParams = (FrameLayout.LayoutParams) profileDialog
                .findViewById(R.id.flProfile).getLayoutParams();
        // The frame becomes a square of the size_240 dimension, with the bottom margin copied from
        // the top. The same size is passed to the image loader.
        marginLayoutParams.bottomMargin = marginLayoutParams.topMargin;
        int size = getResources().getDimensionPixelSize(R.dimen.size_240);
        marginLayoutParams.height = size;
        marginLayoutParams.width = size;
        ImageUtils.loadProfileImageSized((ImageView)
                        profileDialog.findViewById(R.id.profilePic), url,
                marginLayoutParams.width);
        // The name and the edit icon from the shared layout are hidden because the dialog only
        // previews the picture.
        profileDialog.findViewById(R.id.tvUserName).setVisibility(View.GONE);
        profileDialog.findViewById(R.id.ivEditImage).setVisibility(View.GONE);

        profileDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The circular reveal needs Lollipop or later. On older versions the dialog simply
                // appears.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    animateProfileReveal(view, true, ivEditPhoto);
                }
            }
        });
        profileDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is always consumed, so the dialog's own cancel never runs and
                // closing goes through the collapse animation where it is available.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        animateProfileReveal(view, false, ivEditPhoto);
                    } else {
                        if (profileDialog != null && profileDialog.isShowing())
                            profileDialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        View ivClose = profileDialog.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View closeView) {
                // The close icon is dimmed and made unclickable, so a second tap during the 700 ms
                // collapse cannot start another one.
                closeView.setAlpha(0.5f);
                closeView.setClickable(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    animateProfileReveal(view, false, ivEditPhoto);
                } else {
                    if (profileDialog != null && profileDialog.isShowing())
                        profileDialog.dismiss();
                }
            }
        });
        // A transparent window background leaves only the revealed content visible around its
        // circular edge.
        profileDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        profileDialog.show();
    }

    @Override
    public void showFieldsDialog(ArrayList<StudentKeyValue> fields, final int position) {
        // Each call makes a new dialog and replaces uploadDialog, so photos picked later are
        // uploaded into this one. This fragment receives its image clicks.
        uploadDialog = new StudentDetailsDialog();
        uploadDialog.setImageClickListener(this);
        uploadDialog.setUpdateListener(new StudentDetailsDialog.UpdateListener() {
            @Override
            public void onUpdated(ArrayList<StudentKeyValue> result) {
                // position must still be a valid index into studentFields when the update arrives.
                // Only that row is redrawn.
                studentFields.set(position, result);
                adapter.notifyItemChanged(position);
            }
        });
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("Fields", fields);
        uploadDialog.setArguments(bundle);
        uploadDialog.show(getActivity().getSupportFragmentManager(),
                StudentDetailsDialog.class.getName());
    }

    @Override
    public void setEditable(boolean editable) {
        // Rows expand only when the server allows updates and the role id is not 5. For example,
        // editable true with role 5 still gives false. Redrawing every row also shows the list the
        // presenter has just loaded.
        adapter.setExpanded(getHomeScreen().userInfo.getRoleId() != 5
                && editable);
        adapter.notifyDataSetChanged();
    }

    @Override
    public HomeScreen getHomeScreen() {
        return getHomeActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefresh;
    }

    @Override
    public int getSpecificationId() {
        // This id goes with the students request. For role id 5 it comes from getLeaveType of the
        // cached current student; otherwise it is the selected section's class level, which needs
        // selectedSpecification to be set.
        if (getHomeActivity().userInfo.getRoleId() == 5) {
            StudentCache cache = StudentCache
                    .getInstance(getHomeActivity().userInfo);
            return cache.getCurrentStudent().getLeaveType();
        } else {
            return selectedSpecification.getClassLevel();
        }
    }

    @Override
    public ArrayList<ArrayList<StudentKeyValue>> getStudentFields() {
        return studentFields;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 92: gallery picker result, 91: camera capture result
        if (requestCode == 92 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> selectedPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
            // Only the first path is used, which matches the picker's limit of one photo.
            File file = new File(selectedPhotos.get(0));
            // Both branches load the image scaled to 400×400 bounds, correct its rotation from the
            // file path, and save a new JPEG at quality 100 named IMG_ plus the current
            // milliseconds. If saving fails, nothing is uploaded.
            Bitmap bitmap = app.imageio.ImageUtils.loadScaledBitmap(file, 400, 400);
            bitmap = ImageUtils.rotateImage(file.getAbsolutePath(), bitmap);
            File dir = new File(StoragePaths.sentDir);
            // Makes sure the target folder exists before writing. The return value is ignored
            // because it is also false when the folder is already there.
            dir.mkdirs();
            File newFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            boolean result = app.imageio.ImageUtils.saveBitmap(bitmap, newFile, 100);
            if (!result) return;
            uploadImage(newFile);
        } else if (requestCode == 91 && resultCode == Activity.RESULT_OK) {
            // The captured file's path comes from the result Intent's data URI.
            File file = new File(data.getData().getPath());
            Bitmap bitmap = app.imageio.ImageUtils.loadScaledBitmap(file, 400, 400);
            bitmap = ImageUtils.rotateImage(file.getAbsolutePath(), bitmap);
            File dir = new File(StoragePaths.captureDir);
            dir.mkdirs();
            File newFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            boolean result = app.imageio.ImageUtils.saveBitmap(bitmap, newFile, 100);
            if (!result) return;
            uploadImage(newFile);
            // The camera original is removed only once a rewritten copy has been saved and handed
            // to uploadImage. A failed save returns earlier and leaves it in place.
            if (file.exists())
                file.delete();
        }
    }
}
