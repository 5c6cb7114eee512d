/*
 * Shows a sticker picker: a grid of the stickers in one category, a left drawer listing the
 * categories, and a header that counts picks against a limit of 12. Categories come from
 * StickerProvider's extra frame ids followed by PatternCatalog's patterns. The drawer lists the
 * provider's nav items followed by 11 fixed ones, so drawer row i (after a header at row 0) shows
 * category i - 1. Grid taps toggle each Sticker's selectionCount and keep selectedStickers in tap
 * order; the OK button hands that list to the SelectionListener and resets every selection, while
 * the menu button clears selections when the drawer is open. The view is built in onCreateView and
 * the grid in onActivityCreated, which then opens the drawer after 600 ms.
 */
package com.norsato.android.stickerlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import beauty.plus.sweet.snap.camera.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.norsato.android.data.StickerProvider;
import com.norsato.android.pattern.PatternCatalog;

import java.util.ArrayList;
import java.util.List;

public class StickerGalleryFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Static, so the category shown first is shared by every instance and survives recreating the
	 * fragment; it indexes stickersByCategory directly.
	 */
	public static int currentCategory = 0;
	/**
	 * One array per category, extras first and then patterns; built lazily by loadStickers.
	 */
	Sticker[][] stickersByCategory;
	GridView gridView;
	StickerGridAdapter gridAdapter;
	Animation slideInAnimation;
	Animation slideOutAnimation;
	@BindView(R.id.layout_gallery_fragment_drawer)
	DrawerLayout drawerLayout;
	@BindView(R.id.textView_header)
	TextView headerText;
	@BindView(R.id.sticker_nav_drawer)
	ListView navList;
	@BindView(R.id.progress_download)
	View progressBar;
	/**
	 * Cap on picks, counting both selectedCount and selectedStickers; it also fills the number in
	 * the header and limit-dialog strings.
	 */
	final int maxSelectable = 12;
	@BindView(R.id.toggle_button)
	ImageView toggleButton;
	@BindView(R.id.grid_content_layout)
	LinearLayout mLlBackground;
	/**
	 * Only read here: the OK button delivers the selection only while this is zero or less, and
	 * DelayedCloseTask hides the fragment only while it is above zero.
	 */
	int pendingLoads = 0;
	/**
	 * Drawer list position of the shown category, not a category index: position 0 is the header,
	 * so category c is row c + 1. Starting at currentCategory + 1 makes a tap on the row already
	 * shown do nothing.
	 */
	int lastCategory = currentCategory + 1;
	/**
	 * Screen x of the toggle's right edge, measured after layout; stays 0 until then.
	 */
	int toggleRightEdge = 0;
	/**
	 * Passed to FragmentTransaction.hide from inner classes, where this would be the inner object.
	 */
	StickerGalleryFragment selfRef = this;
	float drawerOffset = 0;
	SelectionListener selectionListener;
	NavItem[] navItems;
	Context context;
	Activity activity;
	View.OnClickListener buttonClickListener = new ButtonClickListener();
	/**
	 * Stickers picked in the grid, in tap order; a tap on a picked sticker removes it instead of
	 * adding it again.
	 */
	List<Sticker> selectedStickers = new ArrayList<Sticker>();
	/**
	 * Picks already counted outside this gallery, set through setSelectedCount and added to the
	 * list size for the limit and the header.
	 */
	int selectedCount = 0;
	private Unbinder unbinder;

	public StickerGalleryFragment() {
	}

	/**
	 * Fills stickersByCategory[start..end) from source[0..end-start), one Sticker per int.
	 * Example: start 2 and end 4 copy source[0] into slot 2 and source[1] into slot 3. A null
	 * source leaves the range untouched; source needs at least end - start rows.
	 */
	private void fillStickerRange(int start, int end, int[][] source) {
		if (source == null) return;
		int sourceIdx = 0;
		for (int i = start; i < end; i++, sourceIdx++) {
			stickersByCategory[i] = new Sticker[source[sourceIdx].length];
			Sticker[] category = stickersByCategory[i];
			for (int j = 0; j < category.length; j++) {
				category[j] = new Sticker(source[sourceIdx][j]);
			}
		}
	}

	/**
	 * Needs the fragment view to exist, so it runs from onActivityCreated, after onCreateView. The
	 * adapter starts on currentCategory; later category changes swap the adapter's array instead
	 * of creating a new adapter.
	 */
	private void setupGrid() {
		gridView = (GridView) getView().findViewById(R.id.gridView);
		if (stickersByCategory == null) {
			loadStickers();
		}
		gridAdapter = new StickerGridAdapter(context, stickersByCategory[currentCategory], gridView);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(this);
	}

	/**
	 * Example: 2 provider rows and 11 patterns give 13 categories, with the provider ones at 0 and
	 * 1 and the patterns at 2 to 12; with a null provider result the patterns start at 0. This
	 * order must match buildNavItems so that drawer rows line up with categories.
	 */
	private void loadStickers() {
		int[][] extraStickers = StickerProvider.getStickerFrameIds();
		int patternLen = PatternCatalog.patterns.length;
		int extrasLen = 0;
		if (extraStickers != null) {
			extrasLen += extraStickers.length;
		}
		stickersByCategory = new Sticker[patternLen + extrasLen][];
		fillStickerRange(0, extrasLen, extraStickers);
		fillStickerRange(extrasLen, patternLen + extrasLen, PatternCatalog.patterns);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both fields come from getActivity(), which is set by the time super.onAttach returns.
		this.context = getActivity();
		this.activity = getActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.sticker_fragment_gallery, container, false);
		// Fills the @BindView fields; the returned Unbinder nulls them again in onDestroyView.
		unbinder = ButterKnife.bind(this, layout);
		if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
		// The first header shows the limit with no count; later updates put the count in front of
		// a different string.
		headerText.setText(String.format(getString(R.string.bp_sticker_items_selected_zero), maxSelectable));
		layout.findViewById(R.id.imb_fragment_sticker_menu).setOnClickListener(buttonClickListener);
		{
			// only the font studio flavour uses its own bar colour
			if ("SweetSnapCamera".equals("FontStudioOverlay")) {
				mLlBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.bp_sticker_bar_background_font_studio_project));
			}
			layout.findViewById(R.id.sticker_gallery_ok).setOnClickListener(buttonClickListener);
			slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_in_left_galler_toggle);
			slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_out_left_gallery_toggle);
			// fillAfter keeps the toggle where the animation ends instead of snapping back.
			slideInAnimation.setFillAfter(true);
			slideOutAnimation.setFillAfter(true);
			toggleButton.setOnTouchListener(new ToggleTouchListener());
			// Posted so that the measurement runs after the button has been laid out; before
			// layout its width and position are 0.
			toggleButton.post(new OffsetUpdateTask());
		}
		buildNavItems();
		StickerNavAdapter navAdapter = new StickerNavAdapter(getActivity(), navItems);
		// Added before setAdapter, as older platform versions require. The null data and false
		// make the header unselectable, and it shifts every category row down by one.
		navList.addHeaderView(inflater.inflate(R.layout.layout_sticker_header, null, false), null, false);
		navList.setAdapter(navAdapter);
		// Row currentCategory + 1 because of the header.
		navList.setItemChecked(currentCategory + 1, true);
		navList.setOnItemClickListener(new NavItemClickListener());
		drawerLayout.setDrawerListener(new DrawerStateListener());
		return layout;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void setSelectionListener(SelectionListener listener) {
		this.selectionListener = listener;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (gridView != null && !hidden) {
			gridAdapter.notifyDataSetChanged();
			gridView.invalidateViews();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this the bound views are null, which delayed tasks must check for.
		unbinder.unbind();
	}

	class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {

		@Override
		public void onDrawerStateChanged(int newState) {
			// drawer is settling
			if (newState == DrawerLayout.STATE_SETTLING) {
				drawerLayout.isDrawerOpen(Gravity.LEFT);
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void onDrawerOpened(View view) {

		}

		@Override
		@SuppressLint("NewApi")
		public void onDrawerSlide(View view, float slideOffset) {
			if (toggleRightEdge <= 0) {
				measureToggleButton();
			}

			StickerGalleryFragment.this.drawerOffset = (-slideOffset * toggleRightEdge);

			// setX exists only from Honeycomb on; older versions leave the toggle in place.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				StickerGalleryFragment.this.toggleButton.setX(StickerGalleryFragment.this.drawerOffset);
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void onDrawerClosed(View view) {
			super.onDrawerClosed(view);
		}
	}

	/**
	 * Receives the outcome of the gallery: a cleared selection from the menu button, or the
	 * confirmed stickers from the OK button.
	 */
	public interface SelectionListener {
		void onSelectionCleared();

		void onSelectionConfirmed(Sticker[] selection);
	}

	/**
	 * Right edge in screen coordinates, left x plus width. Example: x 0 with width 96 gives an
	 * edge of 96.
	 */
	void measureToggleButton() {
		int[] pos = new int[2];
		toggleButton.getLocationOnScreen(pos);
		toggleRightEdge = pos[0] + toggleButton.getWidth();
	}

	/**
	 * With the drawer open, this resets every sticker's selectionCount and the pick list, and it
	 * expects selectionListener to have been set; with the drawer closed, it opens the drawer.
	 */
	public void onMenuButtonClick() {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			for (Sticker[] category : stickersByCategory) {
				for (Sticker s : category) {
					s.selectionCount = 0;
				}
			}
			selectedStickers.clear();
			this.selectionListener.onSelectionCleared();
		} else {
			drawerLayout.openDrawer(navList);
		}
	}

	class NavItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
			drawerLayout.closeDrawer(navList);

			if ("SweetSnapCamera".equals("FontStudioOverlay")) {
				if (i == 1) {
					mLlBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.bp_sticker_bar_background_font_studio_project));
				} else {
					mLlBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.bp_sticker_bar_background));
				}
			}

			if (lastCategory != i) {
				if (stickersByCategory == null) {
					loadStickers();
				}
				// position 0 is the list header
				Sticker[] newCategory = stickersByCategory[i - 1];
				gridAdapter.setStickers(newCategory);
				// Scrolls back to the top so the new category does not open part-way down.
				gridView.smoothScrollToPosition(0);
				gridAdapter.notifyDataSetChanged();
			}
			// Stored even when unchanged, so the next tap compares against the row now shown.
			lastCategory = i;
		}
	}

	class ToggleTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Any touch event, not only a tap, opens the drawer; returning true consumes the
			// event.
			drawerLayout.openDrawer(navList);
			return true;
		}
	}

	class OffsetUpdateTask implements Runnable {

		@Override
		public void run() {
			measureToggleButton();
		}
	}

	/**
	 * Builds the drawer rows once: provider items first, then 11 fixed categories with ids 101 to
	 * 111, matching the category order of loadStickers. When the provider returns null, entries 3,
	 * 4 and 9 get the new badge; when it returns items, no badge is set here.
	 */
	void buildNavItems() {
		if (navItems == null) {
			NavItem[] extraItems = StickerProvider.createStickers(context);
			int submissionStart = 0;
			if (extraItems != null) {
				navItems = new NavItem[extraItems.length + 11];
				for (int i = 0; i < extraItems.length; i++) {
					navItems[i] = extraItems[i];
				}
				submissionStart = extraItems.length;
			} else {
				navItems = new NavItem[11];
			}
			navItems[submissionStart + 0] = new NavItem(context.getString(R.string.bp_sticker_navigation_name_list_accessory), R.drawable.list_sticker_cat_face_014, 101);
			navItems[submissionStart + 1] = new NavItem(context.getString(R.string.bp_sticker_navigation_name_list_cat_face), R.drawable.list_sticker_dog_face_004, 102);
			navItems[submissionStart + 2] = new NavItem(context.getString(R.string.bp_sticker_navigation_name_list_dog_face), R.drawable.list_sticker_cute_07, 103);
			navItems[submissionStart + 3] = new NavItem(context.getString(R.string.bp_sticker_navigation_name_list_emoji), R.drawable.list_sticker_emoji_36, 104);
			navItems[submissionStart + 4] = new NavItem(context.getString(R.string.bp_sticker_navigation_name_list_monster), R.drawable.list_sticker_flower_crown_18, 105);
			navItems[submissionStart + 5] = new NavItem(context.getString(R.string.bp_sticker_navigation_name_list_glasses), R.drawable.list_sticker_glasses_18, 106);
			navItems[submissionStart + 6] = new NavItem(context.getString(R.string.bp_sticker_navigation_name_list_hat), R.drawable.list_sticker_hair_10, 107);
			navItems[submissionStart + 7] = new NavItem(context.getString(R.string.bp_sticker_navigation_name_list_flower_crown), R.drawable.list_sticker_hat_22, 108);
			navItems[submissionStart + 8] = new NavItem(context.getString(R.string.bp_sticker_navigation_name_list_rainbow), R.drawable.list_sticker_love_14, 109);
			navItems[submissionStart + 9] = new NavItem(context.getString(R.string.bp_sticker_navigation_name_list_text), R.drawable.list_sticker_sparkles_12, 110);
			navItems[submissionStart + 10] = new NavItem(context.getString(R.string.bp_sticker_navigation_name_list_others), R.drawable.list_sticker_text_26, 111);
			if (extraItems == null) {
				navItems[9].isNew = true;
				navItems[4].isNew = true;
				navItems[3].isNew = true;
			}
		}
	}


	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.imb_fragment_sticker_menu) {
				onMenuButtonClick();
			}
			if (id == R.id.sticker_gallery_ok) {
				Handler closeHandler = new Handler();
				// Queues DelayedCloseTask 30 s ahead; it hides the fragment then only if
				// pendingLoads is above zero.
				closeHandler.postDelayed(new DelayedCloseTask(), 30000L);

				// Selection flags are reset before the list is copied; the list itself still holds
				// the Sticker references.
				for (Sticker[] category : stickersByCategory) {
					for (Sticker s : category) {
						s.selectionCount = 0;
					}
				}

				// Copied into an array before clearing, so the listener gets a snapshot in tap
				// order.
				Sticker[] stickers = new Sticker[selectedStickers.size()];
				int n = stickers.length;
				for (int j = 0; j < n; j++) {
					stickers[j] = selectedStickers.get(j);
				}
				selectedStickers.clear();

				if (selectionListener != null) {
					for (int j = 0; j < stickers.length; j++) {
						boolean enabled = stickers[j].enabled;
					}
					// While loads are pending, nothing is delivered at this point.
					if (pendingLoads <= 0) {
						if (progressBar != null) {
							progressBar.setVisibility(View.INVISIBLE);
						}
						if (selectionListener != null) {
							selectionListener.onSelectionConfirmed(stickers);
						} else {
							getActivity().getSupportFragmentManager().beginTransaction().hide(selfRef).commitAllowingStateLoss();
						}
					}
				} else {
					// Without a listener the fragment just hides; commitAllowingStateLoss lets
					// this run even after the state has been saved.
					getActivity().getSupportFragmentManager().beginTransaction().hide(selfRef).commitAllowingStateLoss();
				}
			}
		}

		/**
		 * Runs 30 s after OK and acts only if pendingLoads is still above zero, then hides the
		 * progress bar and the fragment.
		 */
		class DelayedCloseTask implements Runnable {
			@Override
			public void run() {
				// Skipped when getActivity() returns null.
				if (pendingLoads > 0) {
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (getActivity() != null) {
						getActivity().getSupportFragmentManager().beginTransaction().hide(selfRef).commitAllowingStateLoss();
					}
				}
			}
		}
	}

	class OpenDrawerTask implements Runnable {

		@Override
		public void run() {
			// The view may be gone by now, and with it the bound fields.
			if (drawerLayout != null) drawerLayout.openDrawer(navList);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
		if (selectedCount + selectedStickers.size() >= maxSelectable && gridAdapter.stickers[i].selectionCount == 0) {
			// start notification dialog
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setMessage(String.format(getString(R.string.bp_sticker_choose_limit), maxSelectable));
			b.setPositiveButton("OK", new NoOpDialogClickListener());
			Dialog d = b.create();
			d.show();
			// notification dialog ended
			return;
		}
		if (gridAdapter.stickers[i].selectionCount == 0) {
			gridAdapter.stickers[i].selectionCount++;
		} else {
			gridAdapter.stickers[i].selectionCount = 0;
		}
		// The tick lives in the tapped cell's own view and is changed only when it disagrees with
		// selectionCount.
		ImageView tick = (ImageView) v.findViewById(R.id.image_view_item_selected);
		if (tick.getVisibility() == View.INVISIBLE && gridAdapter.stickers[i].selectionCount == 1)
			tick.setVisibility(View.VISIBLE);
		if (tick.getVisibility() == View.VISIBLE && gridAdapter.stickers[i].selectionCount == 0)
			tick.setVisibility(View.INVISIBLE);
		Sticker selected = gridAdapter.stickers[i];
		if (gridAdapter.stickers[i].selectionCount == 1) {
			selectedStickers.add(gridAdapter.stickers[i]);
		} else {
			// Removes by identity, and only the first match.
			for (int j = 0; j < selectedStickers.size(); j++) {
				if (selectedStickers.get(j) == selected) {
					selectedStickers.remove(j);
					break;
				}
			}
		}
		// The count goes in front of the formatted string: 3 picks give "3" followed by that
		// string filled with 12.
		headerText.setText((selectedCount + selectedStickers.size()) + String.format(getString(R.string.bp_sticker_items_selected), maxSelectable));

	}

	/**
	 * Before onCreateView headerText is null, so only the count is stored and the header is
	 * updated on the next grid tap.
	 */
	public void setSelectedCount(int count) {
		this.selectedCount = count;
		if (headerText != null) {
			headerText.setText((selectedCount + selectedStickers.size()) + String.format(getString(R.string.bp_sticker_items_selected), maxSelectable));
		}
	}

	class NoOpDialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// no operation. just for dismiss of dialog.
		}
	}

	void initExtras() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here, after onCreateView, because setupGrid finds the grid through getView().
		setupGrid();
		initExtras();
		if (drawerLayout != null) {
			// Opens the drawer 600 ms after creation; the task checks for an unbound view because
			// it can run after onDestroyView.
			drawerLayout.postDelayed(new OpenDrawerTask(), 600L);
		}
	}

}
