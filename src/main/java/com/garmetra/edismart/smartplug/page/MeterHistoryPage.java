/*
 * Shows a device's energy-usage history as a chart that the user swipes between periods, in day,
 * week, month or year views and in kWh or money units. requestMeterData sends a device query,
 * syncUsage works out the time range to fetch into the shared ChartData and sends the history
 * request, and refreshView draws the matching series from it. Each chart is a FormView held in one
 * of two slot layouts that take turns: attachForm fills the hidden slot and slides it over the
 * shown one. Swiping toward older periods beyond the loaded series starts getMeterDataByCGI on a
 * new thread and sets pendingFetch, so the next refreshView steps forward. State is shared through
 * the static formType and activeSlot and through the DeviceConfig singleton's price and chart
 * data.
 */
package com.garmetra.edismart.smartplug.page;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.smartplug.widget.FormView;

import animation.Rotate3DAnimation;
import app.config.DeviceState;
import app.config.UnitPriceConfig;
import app.data.AppLog;
import app.data.ChartData;
import app.data.DeviceConfig;
import app.data.MeterHistoryInfo;
import app.dialog.DialogActionCallback;
import app.dialog.DialogResultListener;
import app.dialog.MainFragment2;
import app.config.model.EnergyHistoryConfig;
import app.util2.AppUtil;
import app.util2.DialogHelper;
import app.util2.DisplayUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MeterHistoryPage extends BasePage implements DialogActionCallback, DialogResultListener
{
	/**
	 * Unit mode shared by every instance: 0 charts kWh and labels the Y axis "(kWh)", 1 charts
	 * money and labels it "($)". setupForm resets it to 0 and onUnitToggle flips it.
	 */
	public static int formType = 0;
	
	/**
	 * Marks the slot that holds the showing form: 0 for slotOne, 1 for slotTwo. attachForm flips
	 * it each time a new form goes in. It is static, so it carries over to a new page instance.
	 */
	private static int activeSlot = 0;
	
	private ImageButton modeButton;
	
	/**
	 * The two containers take turns. The new form goes into the one not showing, which slides in
	 * while the other slides out and is emptied.
	 */
	private LinearLayout slotOne, slotTwo;
	private TextView dateInfo;
	private AbsoluteLayout formLayout;

	/**
	 * Horizontal distance in pixels from the touch-down point. Its sign picks the direction in
	 * navigatePeriod, and only resetSwipe sets it back to zero.
	 */
	private int dragOffset = 0;
	private float touchStartX = 0;
	/**
	 * Set when a slide starts and cleared when the incoming slide ends or by resetSwipe. While it
	 * is set, a new touch-down is refused.
	 */
	private boolean animating = false;
	/**
	 * Cleared by refreshView, which then steps to the next index or shows a failure dialog.
	 */
	private boolean pendingFetch = false;//Because of async operation, need this flag to hint page to prepare data done.
	/**
	 * Set by reloadMeterData. The next refreshView that finds a form then redraws that form in
	 * place instead of sliding in a new one.
	 */
	private boolean needsReload = false;
	
	/**
	 * Unit price rounded by AppUtil.roundMoney. It is used for money-mode charts and for the price
	 * label.
	 */
	private BigDecimal price;
	
	/**
	 * The form most recently passed to attachForm. The unit, price and refresh calls all act on
	 * it.
	 */
	private FormView currentForm;
	/**
	 * The DeviceConfig singleton's chart data: it holds the series, the fetch ranges and the last
	 * fetch times for each period type.
	 */
	private ChartData meterData;
	/**
	 * View state of this page: series index, display and request types, and the focus and last
	 * times.
	 */
	private MeterHistoryInfo meterInfo;
	
	private MainFragment2 pageFragment;
	
	/**
	 * Uses the application context, not the activity, for the page's views.
	 */
	public MeterHistoryPage(MainFragment2 fragment)
	{
		super(fragment.getActivity().getApplicationContext());
		
		pageFragment = fragment;
		
		init();
	}
	
	/**
	 * The order matters: meterInfo must exist before reloadMeterData sets its index and before
	 * setupForm reads its row count, and reloadMeterData sets the price that setupForm's
	 * updatePriceText prints.
	 */
	private void init()
	{
		initMeterInfo();
		
		reloadMeterData();
		
		setupForm();
	}
	
	/**
	 * Only resets state: it returns to index 0 and marks the next refreshView as a redraw in
	 * place. It sends no request; refresh follows it with requestMeterData.
	 */
	public void reloadMeterData()
	{
		meterInfo.setIndex(0);
		
		needsReload = true;
		
		price = AppUtil.roundMoney(DeviceConfig.getInstance().unitPrice);
	}
	
	/**
	 * Inflates the page layout into this view and installs the swipe handler. It then stacks a
	 * background FormView, with zero columns, under the slot layouts, and attaches an empty first
	 * chart. The switch button becomes modeButton through applyUnitMode.
	 */
	public void setupForm()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.sp_meter_usage_form_page, this, true);
		
		formType = 0;
		
		updatePriceText();
		
		dateInfo = (TextView) findViewById(R.id.sp_history_date_info);
		
		formLayout = (AbsoluteLayout) findViewById(R.id.sp_history_form_main_layout);
		
		formLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// Returning false on a touch-down means the rest of that gesture is not
						// delivered to this listener, so no swipe can start mid-slide.
						if( animating ) return false;
						
						touchStartX = event.getX();
						
						break;
						
					case MotionEvent.ACTION_MOVE:
						
						dragOffset = (int) (event.getX() - touchStartX);
						
						// The form follows the finger only while under a fifth of its width.
						// Example: with width 500 the limit is 100, so a move of 80 shifts the
						// form 80 px, while a move of 120 leaves it at its last position.
						if( Math.abs(dragOffset) < currentForm.getWidth() / 5 )
						{
							AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(currentForm.getWidth(), currentForm.getWidth(), dragOffset, 0);
							
							// Moves whichever slot activeSlot marks as showing.
							if( activeSlot == 0 )
							{
								formLayout.updateViewLayout(slotOne, params);
							}
							else
							{
								formLayout.updateViewLayout(slotTwo, params);
							}
						}
						
						break;
						
					case MotionEvent.ACTION_UP:
						
						// A swipe shorter than a fifth of the form width snaps back
						if( Math.abs(dragOffset) < currentForm.getWidth() / 5 )
						{
							resetSwipe();
						}
						else
						{
							// Past the threshold the sign picks the direction: a leftward or zero
							// offset goes to the lower index, a rightward one to the higher index.
							navigatePeriod(dragOffset);
						}
						break;
				}
				
				// Claims every event so the move and up events of the gesture keep coming here.
				return true;
			}
		});
		
		// Clears any earlier children so that the background is child 0, which the slide
		// callbacks' child count relies on.
		formLayout.removeAllViews();
		
		FormView _meter_bg = new FormView(getContext(), 0, meterInfo.getRowCount(), true);
		
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0);
		
		formLayout.addView(_meter_bg, params);
		
		// Both slots start empty and outside formLayout; attachForm adds them.
		slotOne = new LinearLayout(getContext());
		
		slotTwo = new LinearLayout(getContext());
		
		// With a null list, createForm builds an empty chart sized from meterInfo. Style 1 and
		// animation 0 are used, which means slideLeft.
		createForm(meterInfo, null, price, formType == 0 ? "(kWh)" : "($)", 1, 0);
		
		// Records the fragment's switch button as modeButton, which onDialogAction later resets.
		this.applyUnitMode(pageFragment.switchButton);
		
	}
	
	/**
	 * Resets the view state, then sends the device query as job 55.
	 */
	@Override
	public void refresh()
	{
		reloadMeterData();
		
		requestMeterData();
	}
	
	/**
	 * Opens the options menu layout just below the right title button, sized from the screen
	 * metrics.
	 */
	@Override
	public void onStart()
	{
		DisplayMetrics dm = DisplayUtil.getDisplayMetrics(pageFragment.getActivity().getWindowManager());
		
		DialogHelper.showMenuLayout(this, R.layout.sp_own_dialog_meter_form_menu, 1, pageFragment.rightButton.getBottom(), dm.widthPixels, dm.heightPixels, pageFragment.getFragmentManager());
	}
	
	@Override
	public void onStop()
	{
	}
	
	@Override
	public void onBack()
	{
		// Sends two broadcasts, identified only by their action strings.
		AppUtil.sendBroadcastAction(getContext(),"com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.portrait");
		AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}
	
	@Override
	public void setTitle()
	{
		AppUtil.fadeTextString(pageFragment.titleText, "");
	}
	
	/**
	 * Shows the switch button, gives the right button the "more" image, and hides the edit button
	 * while keeping its image.
	 */
	@Override
	public void setBtnStyle(int style)
	{
		pageFragment.switchButton.setVisibility(View.VISIBLE);
		
		AppUtil.updateButtonImage(pageFragment.rightButton, R.drawable.sp_show_more, View.VISIBLE, style);
		
		AppUtil.updateButtonImage(pageFragment.editButton, pageFragment.editButton.getImageResource(), View.GONE, style);
	}
	
	/**
	 * Starts in view type 0 for both display and request. It seeds each period's last time from
	 * ChartData so that a new page continues from the stored fetch times, and focuses on the last
	 * day time.
	 */
	private void initMeterInfo()
	{
		meterInfo = new MeterHistoryInfo();
		
		meterData = DeviceConfig.getInstance().chartData;
		
		meterInfo.setDisplayType(0);
		meterInfo.setRequestType(0);
		
		meterInfo.setDayTime(meterData.getDayFormLastTime());
		meterInfo.setWeekTime(meterData.getWeekFormLastTime());
		meterInfo.setMonthTime(meterData.getMonthFormLastTime());
		meterInfo.setYearTime(meterData.getYearFormLastTime());
		
		meterInfo.setFocusTime(meterData.getDayFormLastTime());
	}
	
	public void onUnitToggle(View view)
	{
		// Flips between 0 and 1: (0+1)%2 = 1 and (1+1)%2 = 0.
		formType = (formType+1)%2;
		
		applyUnitMode(view);
	}
	
	/**
	 * Sets the button image for the mode and restyles the current form's Y unit and redraws it. In
	 * money mode with no positive price, it opens the price dialog tagged "priceYesNo" and leaves
	 * the form unchanged.
	 */
	public void applyUnitMode(View view)
	{
		modeButton = (ImageButton) view;
		
		if( formType == 1 )
		{
			((ImageButton) view).setImageResource(R.drawable.sp_trans_2);
			
			// A zero or negative price cannot be charted as money, so the user is asked for one
			// first.
			if( price.floatValue() <= 0 )
			{
				DialogHelper.showCustomDialog(
					this,
					R.string.settings_power_price,
					R.string.m_ok,
					R.string.cancel,
					R.layout.sp_own_dialog_input_usage_price,
					"priceYesNo",
					pageFragment.getFragmentManager());
			}
			else if( currentForm != null )
			{
				currentForm.setYUnit(formType == 0 ? "(kWh)" : "($)");
				
				currentForm.setPrice(price.floatValue());
				
				currentForm.resetCanvas();
			}
		}
		else
		{
			((ImageButton) view).setImageResource(R.drawable.sp_trans_1);
			
			if( currentForm != null )
			{
				currentForm.setYUnit(formType == 0 ? "(kWh)" : "($)");
				
				currentForm.resetCanvas();
			}
		}
	}
	
	/**
	 * Puts the showing slot back at x = 0 and clears animating. It is used for a short swipe and
	 * for a swipe past the newest period.
	 */
	private void resetSwipe()
	{
		animating = false;
		
		dragOffset = 0;

		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(currentForm.getWidth(), currentForm.getHeight(), dragOffset, 0);

		if( activeSlot == 0 )
		{
			formLayout.updateViewLayout(slotOne, params);
		}
		else
		{
			formLayout.updateViewLayout(slotTwo, params);
		}
	}
	
	/**
	 * The caller must have set meterinfo's index inside list, or list.get throws. anim 0 slides
	 * left and 1 slides right in attachForm; any other value attaches the form without a slide.
	 */
	private void createForm(MeterHistoryInfo meterinfo, ArrayList<ArrayList<Float>> list, BigDecimal price, String formtype, int style, int anim)
	{
		FormView _meter;
		
		if( list == null )
		{
			_meter = new FormView(getContext(), meterinfo.getColumnCount(),meterinfo.getRowCount());
		}
		else
		{
			_meter = new FormView(getContext(), list.get(meterinfo.getIndex()), price, meterinfo.getColumnCount(), meterinfo.getRowCount());
		}
		
		_meter.setYUnit(formtype);
		
		_meter.setXUnit(meterinfo.getXUnit());
		
		_meter.setXRowTextArray(meterinfo.getXRowTextArray());
		
		_meter.setFormStyle(style);
		
		attachForm(_meter, anim);
		
	}
	
	/**
	 * A lower index is a later period: a non-positive dX moves the focus time forward one period
	 * and the index down one, and a positive dX does the opposite. Index 0 is the newest period,
	 * which refreshView focuses on the next focus time.
	 */
	private void navigatePeriod(int dX)
	{
		if (dX <= 0)
		{
			int _index = meterInfo.getIndex() - 1;
			
			ArrayList<ArrayList<Float>> _list = this.getMeterList();
			
			try
			{
				// At index 0 there is nothing newer: _index is -1, so the form snaps back.
				if( _index < 0 || _index >= _list.size() )
				{
					resetSwipe();
					
					return;
				}
				
				animating = true;

				int _type = meterInfo.getDisplayType();
				long _time = 0;
				// Style 2 is used for week, month and year charts; the day case below changes it
				// to 1.
				int style = 2;

				switch (_type)
				{
					case 1:
					{
						Calendar _c = Calendar.getInstance();

						_c.setTimeInMillis(meterInfo.getFocusTime());

						int week = _c.get(Calendar.WEEK_OF_YEAR);

						// Calendar is lenient by default, so an out-of-range value rolls over.
						// Example: month 11 + 1 = 12 becomes month 0 of the next year.
						_c.set(Calendar.WEEK_OF_YEAR, week + 1);

						meterInfo.setFocusTime(_c.getTimeInMillis());
						
						break;
					}
					
					case 2:
					{
						Calendar _c = Calendar.getInstance();

						_c.setTimeInMillis(meterInfo.getFocusTime());

						int month = _c.get(Calendar.MONTH);

						_c.set(Calendar.MONTH, month + 1);

						meterInfo.setFocusTime(_c.getTimeInMillis());
						
						break;
					}
					
					case 3:
					{
						Calendar _c = Calendar.getInstance();
						
						_c.setTimeInMillis(meterInfo.getFocusTime());
						
						int year = _c.get(Calendar.YEAR);
						
						_c.set(Calendar.YEAR, year+1);
						
						meterInfo.setFocusTime(_c.getTimeInMillis());
						
						break;
					}

					default:
					{
						_time = meterInfo.getFocusTime();

						style = 1;

						Calendar _c = Calendar.getInstance();

						// A day view moves by exactly 86,400,000 ms, which is 24 hours.
						_c.setTimeInMillis(_time + 86400000);

						meterInfo.setFocusTime(_c.getTimeInMillis());
						
						break;
					}
				}

				// The index is set before createForm, which reads the series at this index.
				meterInfo.setIndex(_index);

				// Animation 0 slides the old form out to the left and the new one in from the
				// right.
				createForm(meterInfo, _list, price, formType == 0 ? "(kWh)" : "($)", style, 0);

				playDateAnimation();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			int _index = meterInfo.getIndex() + 1;
			
			ArrayList<ArrayList<Float>> _list = this.getMeterList();
			
			// The older period is not loaded yet. Its range is computed and requested on a new
			// thread, and pendingFetch lets refreshView make the step once the series arrives.
			if( _index < 0 || _index >= _list.size() )
			{
				pendingFetch = true;
				
				new Thread()
				{
					@Override
					public void run()
					{
						getMeterDataByCGI();
					};
				}.start();
				
				return;
			}
			
			animating = true;

			int _type = meterInfo.getDisplayType();
			long _time = 0;
			int style = 2;

			switch (_type)
			{
				case 1:
				{
					Calendar _c = Calendar.getInstance();

					_c.setTimeInMillis(meterInfo.getFocusTime());

					int week = _c.get(Calendar.WEEK_OF_YEAR);

					// Going back one week may yield week 0 or less, which the lenient calendar
					// moves into the previous year.
					_c.set(Calendar.WEEK_OF_YEAR, week - 1);

					meterInfo.setFocusTime(_c.getTimeInMillis());
					
					break;
				}
				
				case 2:
				{
					Calendar _c = Calendar.getInstance();

					_c.setTimeInMillis(meterInfo.getFocusTime());

					int month = _c.get(Calendar.MONTH);

					_c.set(Calendar.MONTH, month - 1);

					meterInfo.setFocusTime(_c.getTimeInMillis());
					
					break;
				}
				
				case 3:
				{
					Calendar _c = Calendar.getInstance();
					
					_c.setTimeInMillis(meterInfo.getFocusTime());
					
					int year = _c.get(Calendar.YEAR);
					
					_c.set(Calendar.YEAR, year-1);
					
					meterInfo.setFocusTime(_c.getTimeInMillis());
					
					break;
				}

				default:
				{
					_time = meterInfo.getFocusTime();

					style = 1;

					Calendar _c = Calendar.getInstance();

					// Steps the focus time back by exactly 24 hours for the day view.
					_c.setTimeInMillis(_time - 86400000);

					meterInfo.setFocusTime(_c.getTimeInMillis());
					
					break;
				}
			}

			meterInfo.setIndex(_index);

			// Animation 1 slides the old form out to the right and the new one in from the left.
			createForm(meterInfo, _list, price, formType == 0 ? "(kWh)" : "($)", style, 1);

			playDateAnimation();
		}
	}
	
	/**
	 * Swaps the slots: the hidden one receives new_view and becomes the active slot. The slide
	 * callbacks later drop the outgoing slot from formLayout.
	 */
	private void attachForm(FormView new_view, int anim)
	{
		currentForm = new_view;
		
		final LinearLayout _view1;
	
		final LinearLayout _view2;
		
		if( activeSlot == 0 )
		{
			_view1 = slotOne;
			
			_view2 = slotTwo;
			
			activeSlot = 1;
		}
		else
		{
			_view1 = slotTwo;
			
			_view2 = slotOne;
			
			activeSlot = 0;
		}
					
		// Drops the form that the incoming slot held before.
		_view2.removeAllViewsInLayout();
		
		ViewGroup.LayoutParams _Lparams = new ViewGroup.LayoutParams(
				AbsoluteLayout.LayoutParams.FILL_PARENT,
				AbsoluteLayout.LayoutParams.FILL_PARENT);
		
		_view2.addView(new_view, _Lparams);
		
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0);
		
		// Removing the slot first keeps it from being added while it still has this parent, which
		// would throw. Re-adding it makes it the last child, drawn on top.
		formLayout.removeView(_view2);
		
		formLayout.addView(_view2, params);
		
		switch (anim)
		{
			case 0:
				slideLeft(_view1, _view2);
				break;
				
			case 1:
				slideRight(_view1, _view2);
				break;
		}
		
	}
	
	/**
	 * Spins and fades the date label over 500 ms, and only when that ends writes the focus time in
	 * the display type's format, so the text changes while hidden. It does nothing before
	 * setupForm has found the label.
	 */
	private void playDateAnimation()
	{
		if( dateInfo == null  ) return;
			
		AnimationSet _anim = new AnimationSet(true);
		
		Rotate3DAnimation _tran = new Rotate3DAnimation(
				0f, -360f,
				dateInfo.getWidth(), dateInfo.getHeight()/2,
				0.0f, false);
		
		AlphaAnimation _alpha = new AlphaAnimation(1.0f, 0.5f);
		
		_alpha.setDuration(500);
		
		_tran.setDuration(500);
		
		_anim.addAnimation(_alpha);
		
		_anim.addAnimation(_tran);
		
		_anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				int _type = meterInfo.getDisplayType();
				
				long _time = meterInfo.getFocusTime();
				
				Date _date = new Date(_time);
				
				SimpleDateFormat _simple = new SimpleDateFormat("yyyy/MM/dd");
				
				String _value = "";
				
				switch (_type)
				{
					case 1:
					{
						Calendar _c = Calendar.getInstance();
						
						_c.setTimeInMillis(_time);
						_c.setFirstDayOfWeek(Calendar.SUNDAY);
						
						// With weeks starting on Sunday, this moves to the Saturday of the focus
						// week, the end of the range.
						_c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
						
						String _end = _simple.format(new Date(_c.getTimeInMillis()));
						
						// Reading a field makes the calendar recompute before the next set
						_c.get(Calendar.WEEK_OF_YEAR);
						
						// Moves to the Sunday of the same week. The label reads
						// "yyyy/MM/dd-yyyy/MM/dd": a Wednesday focus shows the Sunday before
						// through the Saturday after.
						_c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
						
						_value = _simple.format(new Date(_c.getTimeInMillis()));
						
						_value += "-" + _end;
						
						break;
					}
					
					case 2:
					{
						// Month views show "yyyy/MM" and year views "yyyy". These formats take the
						// default locale.
						_simple = new SimpleDateFormat("yyyy/MM");
						
						_value = _simple.format(_date);
						
						break;
					}
					
					case 3:
					{
						_simple = new SimpleDateFormat("yyyy");
						
						_value = _simple.format(_date);
						
						break;
					}
					
					default:
					{
						_simple = new SimpleDateFormat("yyyy/MM/dd");
						
						_value = _simple.format(_date);
						
						break;
					}
				}
				
				dateInfo.setText(_value);
			}
		});
		
		dateInfo.startAnimation(_anim);
		
		Rotate3DAnimation _rote = new Rotate3DAnimation(
				0f, -180f,
				dateInfo.getWidth(), dateInfo.getHeight()/2,
				0.0f, false);
		
		_rote.setDuration(300);
		
		// Turns the cover view half a turn in 300 ms, alongside the label's spin.
		findViewById(R.id.sp_history_date_info_cover).startAnimation(_rote);
	}
	
	/**
	 * Builds a GET request from a new DeviceState and sends it as job 55 with argument 1.
	 */
	private void requestMeterData()
	{
		DeviceState _data = new DeviceState();
		
		String strJSON = pageFragment.getDeviceDriver().buildGetRequest(_data);
		
		pageFragment.getDeviceDriver().sendJob(55, strJSON, 1);
	}
	
	/**
	 * Picks the stored range and unit from ChartData's type: type 0 uses range one in hours
	 * ("yyyyMMddHH"), types 1 and 2 use ranges two and three in days, and any other type uses
	 * range four in months. The chosen range must already hold at least a start; updateMeterData
	 * and getMeterDataByCGI store it for types 0 to 3 first.
	 */
	private void requestEnergyHistory()
	{
		EnergyHistoryConfig _data = new EnergyHistoryConfig();
		
		int _type = meterData.getType();
		
		long[] _dayrange = null;
		
		String _unit = "";
		
		SimpleDateFormat format = null;
		
		if( _type == 0 )
		{
			_dayrange = meterData.getRangeOne();
			
			_unit = "HOUR";
			
			// Locale.ENGLISH keeps the digits of these strings ASCII whatever the phone's locale.
			format = new SimpleDateFormat("yyyyMMddHH", Locale.ENGLISH);
			
		}
		else if( _type == 1 )
		{
			_dayrange = meterData.getRangeTwo();
			
			_unit = "DAY";
			
			format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
		}
		else if( _type == 2 )
		{
			_dayrange = meterData.getRangeThree();
			
			_unit = "DAY";
			
			format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
		}
		else
		{
			_dayrange = meterData.getRangeFour();
			
			_unit = "MONTH";
			
			format = new SimpleDateFormat("yyyyMM", Locale.ENGLISH);
		}
		
		long _start = _dayrange[0];
		
		long _end = -1;
		
		if( _dayrange.length > 1 )
		{
			_end = _dayrange[1];
		}
		
		_data.events.unit = _unit;
		
		// With a positive end, the date becomes "start-end", e.g. "yyyyMMdd-yyyyMMdd"; otherwise
		// only the start is sent.
		if( _end > 0 )
		{
			_data.events.date = format.format(new Date(_start))+"-"+format.format(new Date(_end));
		}
		else
		{
			_data.events.date = format.format(new Date(_start));
		}
		
		String strJSON = pageFragment.getDeviceDriver().buildGetRequest(_data);
		
		pageFragment.getDeviceDriver().sendJob(56, strJSON, 1);
	}

	private void updateMeterData()
	{
		// "Now" is the device's reported system time, not the phone clock.
		long _current_time = AppUtil.parseTimeMillis(pageFragment.getDeviceController().getAdvanceData().status.systemTime);

		int update_size = 0;

		int _type = meterInfo.getRequestType();

		meterData.setType(_type);

		Calendar _c = Calendar.getInstance();

		_c.setTimeInMillis(_current_time);

		// Each branch finds the start of the span to fetch: the stored last time rounded down to
		// its period, or a default window when none is stored. It then stores now as the new last
		// time and counts the periods in the span.
		if( _type == 0 )
		{
			long _start_time1 = meterInfo.getDayTime();

			if (_start_time1 <= 0)
			{
				int _current_day = _c.get(Calendar.DAY_OF_YEAR);

				// With no stored time, the span starts 15 days back at hour 0, keeping the
				// minutes.
				_c.set(Calendar.DAY_OF_YEAR, _current_day - 15);

				_c.set(Calendar.HOUR_OF_DAY, 0);

				_start_time1 = _c.getTimeInMillis();
			}
			else
			{
				_c.setTimeInMillis(_start_time1);

				_c.set(Calendar.HOUR_OF_DAY, 0);

				_start_time1 = _c.getTimeInMillis();
			}

			meterInfo.setDayTime(_current_time);

			meterData.setDayFormLastTime(_current_time);

			// Counts days, rounding up. Example: at 10:30 the default start is 00:30 fifteen days
			// earlier, so the difference is 15 days 10 h and the ceiling gives 16.
			update_size = (int) Math.ceil((_current_time - _start_time1) / (24 * 3600 * 1000f));

			meterData.setRangeOne(_start_time1, _current_time);
		}
		else if( _type == 1 )
		{
			long _start_time1 = meterInfo.getWeekTime();

			// Weeks here run Sunday to Saturday, whatever the phone's locale starts them on
			_c.setFirstDayOfWeek(Calendar.SUNDAY);

			if (_start_time1 <= 0)
			{
				int _current_week = _c.get(Calendar.WEEK_OF_YEAR);

				_c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				// Setting both fields lets the lenient calendar resolve the Sunday 12 weeks back,
				// moving into the previous year when needed.
				_c.set(Calendar.WEEK_OF_YEAR, _current_week - 12);

				_start_time1 = _c.getTimeInMillis();
			}
			else
			{
				_c.setTimeInMillis(_start_time1);

				_c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

				_start_time1 = _c.getTimeInMillis();
			}

			meterInfo.setWeekTime(_current_time);

			meterData.setWeekFormLastTime(_current_time);

			// Counts weeks from that Sunday to now, rounding up.
			update_size = (int) Math.ceil((_current_time - _start_time1) / (24 * 3600 * 1000f * 7f));

			meterData.setRangeTwo(_start_time1, _current_time);
		}
		else if( _type == 2 )
		{
			long _start_time1 = meterInfo.getMonthTime();

			if (_start_time1 <= 0)
			{
				int _current_month = _c.get(Calendar.MONTH);

				_c.set(Calendar.DAY_OF_MONTH, 1);
				// With no stored time, the span starts at the 1st of the month 12 months back and
				// covers 12 months.
				_c.set(Calendar.MONTH, _current_month - 12);

				_start_time1 = _c.getTimeInMillis();

				update_size = 12;
			}
			else
			{
				// Read before the calendar is moved to the stored time, so this is the current
				// month, counted from 1.
				int _current_month = _c.get(Calendar.MONTH) + 1;

				_c.setTimeInMillis(_start_time1);

				_c.set(Calendar.DAY_OF_MONTH, 1);

				_start_time1 = _c.getTimeInMillis();

				int _pre_month = _c.get(Calendar.MONTH) + 1;

				// The months from the stored one to the current one, both counted; a stored month
				// after the current one is in the year before.
				if (_current_month < _pre_month)
				{
					update_size = 13 + _current_month - _pre_month;
				}
				else
				{
					update_size = _current_month - _pre_month + 1;
				}
			}

			meterInfo.setMonthTime(_current_time);

			meterData.setMonthFormLastTime(_current_time);

			meterData.setRangeThree(_start_time1, _current_time);
		}
		else if( _type == 3 )
		{
			long _start_time1 = meterInfo.getYearTime();

			if (_start_time1 <= 0)
			{
				int _current_year = _c.get(Calendar.YEAR);

				// With no stored time, the span starts in January four years back and covers 4
				// years.
				_c.set(Calendar.YEAR, _current_year - 4);
				_c.set(Calendar.MONTH, 0);

				_start_time1 = _c.getTimeInMillis();

				update_size = 4;
			}
			else
			{
				// Read before the calendar moves to the stored time, so this is the current year.
				int _current_year = _c.get(Calendar.YEAR);

				_c.setTimeInMillis(_start_time1);

				_c.set(Calendar.MONTH, 0);

				_start_time1 = _c.getTimeInMillis();

				int _pre_year = _c.get(Calendar.YEAR);

				// The years from the stored one to the current one, both counted. The absolute
				// difference keeps a stored time after the device time positive too.
				update_size = Math.abs(_current_year - _pre_year) + 1;
			}

			meterInfo.setYearTime(_current_time);

			meterData.setYearFormLastTime(_current_time);

			meterData.setRangeFour(_start_time1, _current_time);
		}

		// refreshView moves the focus to this time when it shows index 0 again.
		meterInfo.setNextFocusTime(_current_time);

		meterInfo.setUpdateSize(update_size);

		meterData.setUpdateSize(update_size);

		requestEnergyHistory();
	}

	/**
	 * Computes the window that ends just before the focus period, for swiping past the loaded
	 * series. It stores that window as the range and sends the history request. It runs on a
	 * background thread started by navigatePeriod.
	 */
	private void getMeterDataByCGI()
	{
		int _type = meterInfo.getRequestType();

		meterData.setType(_type);

		long _start_time1 = 0;

		Calendar _c = Calendar.getInstance();

		_c.setTimeInMillis(meterInfo.getFocusTime());

		if (_type == 0)
		{
			int _current_day = _c.get(Calendar.DAY_OF_YEAR);

			_c.set(Calendar.HOUR_OF_DAY, 23);

			// The window ends at hour 23 of the day before the focus day and starts at hour 0
			// fifteen days before the focus day, with the minutes kept.
			_c.set(Calendar.DAY_OF_YEAR, _current_day - 1);

			_start_time1 = _c.getTimeInMillis();


			_c.set(Calendar.HOUR_OF_DAY, 0);

			_c.set(Calendar.DAY_OF_YEAR, _current_day - 15);

			meterData.setRangeOne(_c.getTimeInMillis(), _start_time1);

		}
		else if (_type == 1)
		{
			// Weeks here run Sunday to Saturday, whatever the phone's locale starts them on
			_c.setFirstDayOfWeek(Calendar.SUNDAY);

			int _current_week = _c.get(Calendar.WEEK_OF_YEAR);

			// The window ends on the Saturday of the previous week and starts on the Sunday 12
			// weeks before the focus week.
			_c.set(Calendar.WEEK_OF_YEAR, _current_week - 1);

			_c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);

			_start_time1 = _c.getTimeInMillis();

			_c.set(Calendar.WEEK_OF_YEAR, _current_week - 12);

			_c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

			meterData.setRangeTwo(_c.getTimeInMillis(), _start_time1);

		}
		else if (_type == 2)
		{
			int _current_month = _c.get(Calendar.MONTH);

			_c.set(Calendar.DAY_OF_MONTH, 1);

			// Going back 24 hours from the 1st gives the last day of the previous month, the end
			// of the window.
			_c.setTimeInMillis(_c.getTimeInMillis() - 86400000);

			_start_time1 = _c.getTimeInMillis();

			// This sets the month counted from the focus month, even though the calendar now sits
			// in the month before. Example: focus month index 2 gives 2 - 12 = -10, which the
			// lenient calendar reads as month index 2 of the previous year, so the window starts
			// on its 1st.
			_c.set(Calendar.MONTH, _current_month - 12);
			_c.set(Calendar.DAY_OF_MONTH, 1);

			meterData.setRangeThree(_c.getTimeInMillis(), _start_time1);

		}
		else if (_type == 3)
		{
			int _current_year = _c.get(Calendar.YEAR);

			// The window ends in December of the year before the focus year and starts in January
			// four years before it.
			_c.set(Calendar.YEAR, _current_year - 1);
			_c.set(Calendar.MONTH, 11);

			_start_time1 = _c.getTimeInMillis();

			_c.set(Calendar.YEAR, _current_year - 4);
			_c.set(Calendar.MONTH, 0);

			meterData.setRangeFour(_c.getTimeInMillis(), _start_time1);

		}

		// refreshView moves the focus here when it steps to the fetched period.
		meterInfo.setNextFocusTime(_start_time1);

		// Both objects store -1 here, where updateMeterData stores a period count.
		meterInfo.setUpdateSize(-1);

		meterData.setUpdateSize(-1);

		requestEnergyHistory();
	}

	/**
	 * Applies newly arrived data in one of three ways. After a reload it redraws the current form
	 * in place. After a pending fetch it slides to the next older index, or shows a failure
	 * message. Otherwise it slides in index 0. A non-positive configured price is ignored, so the
	 * last one stays in use.
	 */
	public void refreshView()
	{
		BigDecimal _price = AppUtil.roundMoney(DeviceConfig.getInstance().unitPrice);

		if( _price.floatValue() > 0 )
		{
			price = _price;

			updatePriceText();
		}

		// getMeterList never returns null, so the null test below always passes.
		ArrayList<ArrayList<Float>> _list = this.getMeterList();

		if( this.needsReload && currentForm != null && _list != null )
		{
			// The series does not reach the current index yet: return and leave needsReload set
			// for a later call.
			if( (_list.size() - 1) < meterInfo.getIndex() ) return;

			needsReload = false;

			meterInfo.setDisplayType(meterInfo.getRequestType());

			meterInfo.setFocusTime(meterInfo.getNextFocusTime());

			currentForm.setDataList(_list.get(meterInfo.getIndex()));

			currentForm.resetCanvas();

			playDateAnimation();
		}
		else if( pendingFetch )
		{
			pendingFetch = false;

			int _index = meterInfo.getIndex() + 1;

			// Even after the fetch, the series does not hold the next index.
			if( _index < 0 || _index >= _list.size() )
			{
				DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.sp_failed_get_data, pageFragment.getFragmentManager());
			}
			else
			{
				animating = true;

				meterInfo.setDisplayType(meterInfo.getRequestType());

				meterInfo.setFocusTime(meterInfo.getNextFocusTime());

				meterInfo.setIndex(_index);

				// Style 1 for day views, 2 for the others, as navigatePeriod chooses.
				int _style = meterInfo.getDisplayType() == 0 ? 1 : 2;

				createForm(meterInfo, _list, price, formType == 0 ? "(kWh)" : "($)", _style, 1);

				playDateAnimation();
			}
		}
		else
		{
			// An empty series leaves the current form as it is.
			if( _list.size() < 1 ) return;

			meterInfo.setIndex(0);

			meterInfo.setFocusTime(meterInfo.getNextFocusTime());

			meterInfo.setDisplayType(meterInfo.getRequestType());

			int _style = meterInfo.getDisplayType() == 0 ? 1 : 2;

			createForm(meterInfo, _list, price, formType == 0 ? "(kWh)" : "($)", _style, 1);

			playDateAnimation();
		}
	}
	
	/**
	 * Public entry point to updateMeterData, which computes the range and sends the history
	 * request.
	 */
	public void syncUsage()
	{
		updateMeterData();
	}
	
	/**
	 * Reloads the price from the config, updates the label, and redraws the current form with it
	 * in the current unit.
	 */
	public void refreshPrice()
	{
		price = AppUtil.roundMoney(DeviceConfig.getInstance().unitPrice);
		
		updatePriceText();
		
		if( currentForm != null )
		{
			currentForm.setYUnit(formType == 0 ? "(kWh)" : "($)");
			
			currentForm.setPrice(price.floatValue());
			
			currentForm.resetCanvas();
		}
	}
	
	/**
	 * Returns to kWh, and zeroes the configured price but not this page's price field, which keeps
	 * its value until reloadMeterData or refreshPrice reads the config again.
	 */
	public void resetFormType()
	{
		formType = 0;
		
		pageFragment.switchButton.setImageResource(R.drawable.sp_trans_1);
		
		DeviceConfig.getInstance().unitPrice = new BigDecimal(0);
	}
	
	/**
	 * Picks the series for ChartData's type: 1, 2 or 3 map to the second, third and fourth series,
	 * and any other value to the first. With no chart data or no series it returns a placeholder,
	 * so the result is never null.
	 */
	private ArrayList<ArrayList<Float>> getMeterList()
	{
		if( meterData == null )
		{
			return this.createEmptyMeterList();
		}
		
		ArrayList<ArrayList<Float>> _list = null;
		
		int _type = meterData.getType();
		
		switch(_type)
		{
			default:
				_list = meterData.getFirstSeries();
				break;
			case 1:
				_list = meterData.getSecondSeries();
				break;
			case 2:
				_list = meterData.getThirdSeries();
				break;
			case 3:
				_list = meterData.getFourthSeries();
				break;
		}
		
		if( _list == null )
		{
			return this.createEmptyMeterList();
		}
		
		return _list;
	}
	
	/**
	 * The loop runs once, giving a single series of 31 zeros.
	 */
	private ArrayList<ArrayList<Float>> createEmptyMeterList()
	{
		ArrayList<ArrayList<Float>> _list = new ArrayList<ArrayList<Float>>();
		
		for(int count=0;count<1;count++)
		{
			ArrayList<Float> _data = new ArrayList<Float>();
			
			for(int index=0;index<31;index++)
			{
				_data.add(Float.valueOf("0"));
			}
			
			_list.add(_data);
		}
		
		return _list;
	}
	
	private void updatePriceText()
	{
		TextView _data_info_money = (TextView) findViewById(R.id.sp_history_data_info_money);
		
		// BigDecimal's string form goes into the label, e.g. a price of 0.12 shows "(1kWh=$0.12)".
		// The layout must already be inflated.
		_data_info_money.setText("(1kWh=$" + price + ")");
	}
	
	public static int getFormType()
	{
		return formType;
	}
	
	public static void setFormType(int type)
	{
		formType = type;
	}
	
	/**
	 * BigDecimal's parser throws NumberFormatException, an IllegalArgumentException, for text such
	 * as "1.2.3" that the input filter lets through; onDialogAction catches it and keeps the
	 * dialog open. Valid text updates this page and the config, then sends the price as job 13
	 * with argument 0.
	 */
	private void setPrice(String price)
	{
		this.price = new BigDecimal(price);
		
		DeviceConfig.getInstance().unitPrice = new BigDecimal(price);
		
		UnitPriceConfig _data = new UnitPriceConfig();
		
		_data.events.budgetUnitPrice = this.price.doubleValue();
		
		String strJSON = pageFragment.getDeviceDriver().buildSetRequest(_data);
		
		pageFragment.getDeviceDriver().sendJob(13, strJSON, 0);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * View1, the outgoing slot, moves one page width to the left in 700 ms, is then laid out off
	 * screen at -width and emptied. View2 comes in from the right while fading from 0.1 to full
	 * alpha.
	 */
	public void slideLeft(final LinearLayout View1, final LinearLayout View2)
	{
		TranslateAnimation translateAnimation1 = new TranslateAnimation(0, -getWidth(), 0, 0);
		
		translateAnimation1.setDuration(700);
		
		translateAnimation1.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				int left = -getWidth();
				
				int top = View1.getTop();
				
				int width = View1.getWidth();
				
				int height = View1.getHeight();
				
				View1.clearAnimation();
				
				View1.layout(left, top, left + width, top + height);
				
				View1.removeAllViewsInLayout();
			}
		});
		
		TranslateAnimation translateAnimation2 = new TranslateAnimation(getWidth(), 0, 0, 0);
		
		translateAnimation2.setDuration(700);
		
		AlphaAnimation alph = new AlphaAnimation(0.1f, 1.0f);
		
		AnimationSet set2 = new AnimationSet(true);
		
		alph.setDuration(700);
		
		set2.addAnimation(translateAnimation2);
		
		set2.addAnimation(alph);
		
		set2.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				int left = 0;
				
				int top = View2.getTop();
				
				int width = View2.getWidth();
				
				int height = View2.getHeight();
				
				View2.clearAnimation();
				
				View2.layout(left, top, left + width, top + height);
				
				// New swipes are accepted again only once the incoming form is in place.
				animating = false;
				
				// Example: background, old slot and new slot make 3 children, so child 1, the
				// outgoing slot, is removed, leaving the background and the showing slot. On the
				// first attach only 2 children exist and nothing is removed.
				if( formLayout.getChildCount() > 2 )
				{
					formLayout.removeViewAt(formLayout.getChildCount()-2);
				}
			}
		});
		
		View1.startAnimation(translateAnimation1);
		
		View2.startAnimation(set2);
	}
	
	/**
	 * Mirror of slideLeft: the outgoing slot leaves to the right and is parked at +width, and the
	 * incoming one enters from the left without a fade.
	 */
	public void slideRight(final LinearLayout View1, final LinearLayout View2)
	{
		TranslateAnimation translateAnimation1 = new TranslateAnimation(0, getWidth(), 0, 0);
		
		translateAnimation1.setDuration(700);
		
		translateAnimation1.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				int left = getWidth();
				
				int top = View1.getTop();
				
				int width = View1.getWidth();
				
				int height = View1.getHeight();
				
				View1.clearAnimation();
				
				View1.layout(left, top, left + width, top + height);
				
				View1.removeAllViewsInLayout();
			}
		});
		
		TranslateAnimation translateAnimation2 = new TranslateAnimation(- getWidth(), 0, 0, 0);
		
		translateAnimation2.setDuration(700);
		
		AnimationSet set2 = new AnimationSet(true);
		
		set2.addAnimation(translateAnimation2);
		
		set2.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				int left = 0;
				
				int top = View2.getTop();
				
				int width = View2.getWidth();
				
				int height = View2.getHeight();
				
				View2.clearAnimation();
				
				View2.layout(left, top, left + width, top + height);
				
				animating = false;
				
				if( formLayout.getChildCount() > 2 )
				{
					formLayout.removeViewAt(formLayout.getChildCount()-2);
				}
			}
		});
		
		View1.startAnimation(translateAnimation1);

		View2.startAnimation(set2);
	}
	
	/**
	 * For the price dialog it fills in the current price and keeps OK disabled until the text is
	 * valid. For the menu it shows the current month's day count and the year, and wires the four
	 * view buttons.
	 */
	@Override
	public void onDialogResult(final String tag, final Dialog dialog)
	{
		if( tag.equals("priceYesNo") )
		{
			final EditText mPriceEditView = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price);
			
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			
			mPriceEditView.setText("" + price);
			
			// Plain text input; the filter below narrows it to digits and dots.
			mPriceEditView.setInputType(InputType.TYPE_CLASS_TEXT);
			
			// Returning null keeps the typed text as it is. Otherwise only digits and dots are
			// inserted, e.g. pasting "1a.5" inserts "1.5". Several dots can still get through.
			InputFilter filter = new InputFilter()
			{
				@Override
				public CharSequence filter(CharSequence source, int start,int end, Spanned dest, int dstart, int dend)
				{
					StringBuilder filteredStringBuilder = new StringBuilder();

					boolean includesInvalidCharacter = false;

					for (int i = start; i < end; i++)
					{
						char currentChar = source.charAt(i);

						if ((currentChar >= '0' && currentChar <= '9') || currentChar == '.')
						{
							filteredStringBuilder.append(currentChar);
						}
						else
						{
							includesInvalidCharacter = true;
						}
					}

					if (!includesInvalidCharacter)
					{
						return null;
					}
					else
					{
						//without changing original string
						return filteredStringBuilder;
					}
				}
			};
			

			mPriceEditView.setFilters(new InputFilter[]
					{
						filter
					});
			
			mPriceEditView.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
				{
				}
				
				@Override
				public void onTextChanged(CharSequence charSequence, int fromIndex, int i2, int i3)
				{
					AppLog.log(MeterHistoryPage.this.getClass().getSimpleName(), "error", "onTextChanged charSequence =" + charSequence);
					if( charSequence.length() <= 0 ) return;
					
					// Splits on a literal dot, e.g. "12.3456" gives "12" and "3456".
					String[] _arrvalue = mPriceEditView.getText().toString().split("\\.");
					
					// Keep at most three decimal places by dropping the character just typed
					if( _arrvalue.length > 1 && _arrvalue[1].length() > 3)
					{
						StringBuffer _sb = new StringBuffer(_arrvalue[1]);
						
						try
						{
							// Drops the character just typed from the decimal part. With "1.2345"
							// and '5' typed at position 5, the index is 5 - 1 - 1 = 3, which
							// leaves "1.234". An edit starting in the integer part, such as
							// replacing the whole text, cuts the decimals to three.
							int _index = fromIndex - _arrvalue[0].length() - 1;
							// A negative index means the edit began in the integer part, so the
							// decimals are cut to three.
							if( _index < 0 )
							{
								_sb.setLength(3);
							}
							else
							{
								_sb.deleteCharAt(_index);
							}
							String _newS = _arrvalue[0] + "." + _sb.toString();
							// setText runs this watcher again. The text now has three decimals, so
							// that run changes nothing.
							mPriceEditView.setText(_newS);
							mPriceEditView.setSelection(_newS.length());
						}
						catch (StringIndexOutOfBoundsException e)
						{
						}
					}
				}
				
				@Override
				public void afterTextChanged(Editable editable)
				{
					// OK is enabled only for values of 0.001 or more. Unparsable text, such as ""
					// or ".", disables it.
					String _value = editable.toString();
					
					if( _value != null )
					{
						try
						{
							float _Fvalue = Float.parseFloat(_value);
							
							if( _Fvalue >= 0.001 )
							{
								((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							}
							else
							{
								((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
							}
							
							if( _Fvalue > 10000f )
							{
								// Values above 10000 are replaced by "10000.0". The watcher then
								// runs again and enables OK for that value.
								mPriceEditView.setText("10000.0");
								
								String message = getResources().getString(R.string.sp_value_over_max) + " : " + 10000f;
								
								DialogHelper.showStringDialog(null, R.string.dialog_setup_failed_title, message, pageFragment.getFragmentManager());
							}
						}
						catch (NumberFormatException e)
						{
							((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
						catch (NullPointerException ne)
						{
							((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
					}
				}
			});
			
		}
		else if( tag.equals("menu") )
		{

			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			calendar.set(Calendar.MONTH, month);
			// Setting the month to its own value leaves the calendar as it was, so this is the day
			// count of the current month, 28 to 31.
			int numDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

			((TextView)dialog.findViewById(R.id.sp_history_menu_month_txt)).setText(String.valueOf(numDays));
			((TextView)dialog.findViewById(R.id.sp_history_menu_year_txt)).setText(String.valueOf(year));

			dialog.findViewById(R.id.sp_history_menu_day_mode).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only the request type changes here. The display type follows it when
					// refreshView applies the data.
					meterInfo.setRequestType(0);

					requestMeterData();

					dialog.cancel();
				}
			});

			dialog.findViewById(R.id.sp_history_menu_week_mode).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					meterInfo.setRequestType(1);

					requestMeterData();

					dialog.cancel();
				}
			});

			dialog.findViewById(R.id.sp_history_menu_month_mode).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					meterInfo.setRequestType(2);

					requestMeterData();

					dialog.cancel();
				}
			});

			dialog.findViewById(R.id.sp_history_menu_year_mode).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					meterInfo.setRequestType(3);

					requestMeterData();

					dialog.cancel();
				}
			});
		}
	}
	
	/**
	 * Only the negative and positive buttons act; any other button is ignored.
	 */
	@Override
	public void onDialogAction(String tag, Dialog dialog, int position)
	{
		switch (position)
		{
			default:
				break;
			case Dialog.BUTTON_NEGATIVE:
			{
				if( tag.equals("priceYesNo") )
				{
					// Cancelling the price dialog returns to kWh mode and puts the kWh image back
					// on the button recorded by applyUnitMode.
					this.setFormType(0);
					
					modeButton.setImageResource(R.drawable.sp_trans_1);
				}
				
				dialog.cancel();
				
				break;
			}
			case Dialog.BUTTON_POSITIVE:
			{
				if( tag.equals("priceYesNo") )
				{
					String _price = ((EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price)).getText().toString();
					
					if( _price != null )
					{
						try
						{
							// The dialog closes only if the price parses. On failure the exception
							// is swallowed and the dialog stays open.
							setPrice(_price);
							
							dialog.cancel();
						}
						catch (IllegalArgumentException e)
						{
						}
					}
				}
				
				break;
			}
		}
	}
	
}
