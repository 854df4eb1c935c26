/*
 * Turns an encoded history string into grouped chart data for a ChartDataSource. applyMeterData
 * drives the flow: parseValues splits the string on '-' and decodes each token with decodeValue,
 * and groupByPeriod cuts the floats into chunks of 24, 7 or 12 values, or of one calendar month's
 * days, depending on the source's type. The chunks are then written into whichever of the source's
 * four series that type selects. For type 0 meter data the parser turns running totals into
 * per-slot differences, and daysInMonth supplies the month lengths used by the monthly grouping.
 */
package app.util2;

import app.data.AppLog;
import app.data.ChartDataSource;
import java.util.ArrayList;
import java.util.Calendar;

public class MeterDataParser {

	public static void applyMeterData(String strPowerEnergyHistory, ChartDataSource _meter, boolean isMeter) {
		if (strPowerEnergyHistory == null || _meter == null){
			return;
		}
		// The type picks the parse rule, the group size and the target series, so all three stay
		// in step; a type outside 0..3 is parsed and grouped but nothing is written.
		int _type = _meter.getType();
		ArrayList<Float> _meterlist = parseValues(strPowerEnergyHistory, _type, isMeter);
		int _update_size = _meter.getUpdateSize();
		// Only the monthly grouping (type 2) uses the start time taken from element 0 of
		// getRangeThree().
		ArrayList<ArrayList<Float>> _list = groupByPeriod(_meterlist, _type, _meter.getRangeThree()[0]);
		switch (_type) {
			case 0:
				// Either branch stores the groups in reverse of parsed order. Inserting g0, g1, g2
				// one by one at index 0 gives [g2, g1, g0, ...old], ahead of the existing entries.
				// Appending from the end gives [...old, g2, g1, g0], after them. The update branch
				// runs only when the update size is positive and no larger than the series.
				if (0 < _update_size && _update_size <= _meter.getFirstSeries().size()) {
					_meter.removeFirstSeries(0);
					for (int count = 0; count < _list.size(); count++) {
						_meter.insertFirstSeries(0, _list.get(count));
					}
				} else {
					for (int count = _list.size() - 1; count >= 0; count--) {
						_meter.appendFirstSeries(_list.get(count));
					}
				}
				break;

			case 1:
				if (0 < _update_size && _update_size <= _meter.getSecondSeries().size()) {
					_meter.removeSecondSeries(0);
					for (int count = 0; count < _list.size(); count++) {
						_meter.insertSecondSeries(0, _list.get(count));
					}
				} else {
					for (int count = _list.size() - 1; count >= 0; count--) {
						_meter.appendSecondSeries(_list.get(count));
					}
				}
				break;

			case 2:
				if (0 < _update_size && _update_size <= _meter.getThirdSeries().size()) {
					_meter.removeThirdSeries(0);
					for (int count = 0; count < _list.size(); count++) {
						_meter.insertThirdSeries(0, _list.get(count));
					}
				} else {
					for (int count = _list.size() - 1; count >= 0; count--) {
						_meter.appendThirdSeries(_list.get(count));
					}
				}
				break;

			case 3:
				if (0 < _update_size && _update_size <= _meter.getFourthSeries().size()) {
					_meter.removeFourthSeries(0);
					for (int count = 0; count < _list.size(); count++) {
						_meter.insertFourthSeries(0, _list.get(count));
					}
				} else {
					for (int count = _list.size() - 1; count >= 0; count--) {
						_meter.appendFourthSeries(_list.get(count));
					}
				}
				break;

			default:
				break;
		}
	}

	public static ArrayList<Float> parseValues(String value, int type, boolean isMeter) {
		ArrayList<Float> _list = new ArrayList<Float>();
		// String.split drops trailing empty tokens but keeps inner ones, so "a--b" yields three
		// tokens with an empty middle one, while "a-b--" yields only two.
		String[] _tmp = value.split("-");
		if (_tmp == null) {
			return null;
		}
		float _pre_value = 0f;
		for (int count = 0; count < _tmp.length; count++) {
			String _Svalue = _tmp[count];
			float _NewValue = 0f;
			// An empty or "=" token stores 0 and resets the previous reading, so the next token's
			// difference is taken against 0.
			if (_Svalue.equals("=") || _Svalue.length() < 1) {
				_pre_value = 0;
			} else {
				_NewValue = decodeValue(_Svalue, isMeter);
				float _tmpvalue = _NewValue;
				if (type == 0) { // get daily
																	// difference
					if (count % 24 != 0 && isMeter) {
						_NewValue -= _pre_value;
					}
				}
				// The undifferenced value is kept, so each difference is taken against the
				// previous raw reading, not the previous difference.
				_pre_value = _tmpvalue;
			}

			// Rounds to three decimals: 1.23456 becomes round(1234.56) = 1235, then 1.235.
			long tmpVal = Math.round(_NewValue * 1000);
			float _value = tmpVal / (float) 1000.0;
			_list.add(_value);

		}
		return _list;
	}

	/**
	 * Reads the token as a positional number whose base is the length of AppLog.ENCODE_CHARS and
	 * whose digit values are table indexes. The rightmost char is the least significant digit.
	 * With table length N, a token whose chars sit at indexes 1 and 2 gives 1*N + 2. A char
	 * missing from the table adds nothing but still takes up a position. Meter values are scaled
	 * by 0.001.
	 */
	public static float decodeValue(String value, boolean isMeter) {
		char[] _data = AppLog.ENCODE_CHARS;
		int _NewSValue = 0;
		int _txtsize = value.length();
		for (int index = 0; index < value.length(); index++) {
			char _c = value.charAt(_txtsize - index - 1);

			for (int count = 0; count < _data.length; count++) {
				if (_c != _data[count]) {
					continue;
				} else {
					_NewSValue += (int) (Math.pow(_data.length, index) * count);
					break;
				}
			}
		}
		float _out = _NewSValue;
		if (isMeter) {
			_out = _NewSValue * 0.001f;
		}
		return _out;
	}

	public static ArrayList<ArrayList<Float>> groupByPeriod(ArrayList<Float> meterlist, int type, long starttime) {
		ArrayList<ArrayList<Float>> mMeterDataList = new ArrayList<ArrayList<Float>>();
		ArrayList<Float> _list = new ArrayList<Float>();
		boolean hasData = false;
		// Fixed group size for the non-monthly types: 24 for type 0, 12 for type 3, and 7 for type
		// 1 or any other type.
		int size = 7;
		if (type == 2) {
			_list = new ArrayList<Float>();
			Calendar _c = Calendar.getInstance();
			_c.setTimeInMillis(starttime);
			int index = 0;
			int _year = _c.get(Calendar.YEAR);
			int _month = _c.get(Calendar.MONTH);
			for (int count = 0; count < meterlist.size(); count++) {
				int _month_size = daysInMonth(_month + 1, _year);
				// The current value closes the month once the group holds the month's length of
				// values. Example: a start in February of a non-leap year gives a first group of
				// 28, then 31 for March.
				if (index + 1 == _month_size && index != 0) {
					index = 0;

					_list.add(meterlist.get(count));

					mMeterDataList.add(_list);
					_list = new ArrayList<Float>();
					// The day is set to 1 before the month is advanced, so a start on the 31st
					// cannot roll past the next month. December plus one rolls into January, and
					// the year is read back from the Calendar.
					_c.set(Calendar.DAY_OF_MONTH, 1);
					_c.set(Calendar.MONTH, _month + 1);
					_year = _c.get(Calendar.YEAR);
					_month = _c.get(Calendar.MONTH);
				} else {
					_list.add(meterlist.get(count));
					index++;
				}
			}
			// A partly filled last month is still emitted.
			if (index != 0 && _list.size() > 0) {
				mMeterDataList.add(_list);
			}
		} else {

			if (type == 3) {
				size = 12;
			} else {
				if (type == 0) {// get daily

					size = 24;
				}

			}
			for (int count = 0; count < meterlist.size(); count++) {
				// Example: 30 values of type 0 give one group of 24, then a trailing group of 6
				// added after the loop.
				if ((count + 1) % size == 0 && count != 0) {
					hasData = false;

					_list.add(meterlist.get(count));

					mMeterDataList.add(_list);
					_list = new ArrayList<Float>();
				} else {
					hasData = true;
					_list.add(meterlist.get(count));
				}
			}
			if (hasData && _list.size() > 0) {
				mMeterDataList.add(_list);
			}
		}
		return mMeterDataList;
	}

	/**
	 * Takes a 1-based month, which is why the caller passes Calendar.MONTH + 1. It applies the
	 * Gregorian leap rules to February. Odd months up to 7 and even months from 8 have 31 days. A
	 * month of 0 or less returns 31, and 13 returns 30.
	 */
	public static int daysInMonth(int month, int year) {
		if (month > 0) {
			if (month == 2) {
				if (year % 400 == 0) {
					return 29;
				} else if ((year % 4 == 0) && (year % 100 != 0)) {
					return 29;
				} else {
					return 28;
				}
			}

			else if (month < 8) {
				if (month % 2 == 0) {
					return 30;
				} else {
					return 31;
				}
			} else {
				if (month % 2 == 0) {
					return 31;
				} else {
					return 30;
				}

			}
		} else {
			return 31;
		}
	}

}
