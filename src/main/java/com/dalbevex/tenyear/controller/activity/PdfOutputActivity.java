/*
 * Lets the user pick a date range and sort order, export diaries as a PDF or text file or photos
 * as a zip, and then view, open in another app, or delete the files in the export folder under the
 * app's external files directory. Each export click shows a LoadingDialog and hands the work to
 * AsyncHandler.post. The result goes back through the activity's handler, which dismisses the
 * dialog and either calls updateList to rebuild the file list or shows a system-error alert. The
 * six date fields are shared: selectDate writes them, updateDate displays them, and every export
 * reads them when it builds its search context. The toolbar button starts RijiWebServer only on
 * Wi-Fi and shows its address.
 */
package com.dalbevex.tenyear.controller.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.LoadingDialog;
import com.dalbevex.tenyear.common.PermissionListener;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.BackupManager;
import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.objects.DateObject;
import com.dalbevex.tenyear.util.AsyncHandler;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.FileSizeUtil;
import com.dalbevex.tenyear.util.PDFWriter;
import com.dalbevex.tenyear.util.PdfFileProvider;
import com.dalbevex.tenyear.util.RijiWebServer;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class PdfOutputActivity extends BaseActivity {

	/**
	 * Start of the export range, with the month stored 1-based (January is 1). selectDate relies
	 * on this when it subtracts 1 for the picker and adds 1 back.
	 */
	private int began_year;
	private int began_month;
	private int began_day;
	/**
	 * End of the export range, kept in the same 1-based month form as the start fields.
	 */
	private int end_year;
	private int end_month;
	private int end_day;
    private NanoHTTPD mHttpServer;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_output);

		setToolbarTitle(getApplicationContext().getString(R.string.data_export));

		// Created before any listener is attached, because the photo export only runs when manager
		// is non-null.
		manager = new BackupManager(getApplicationContext());

		// The default range runs from 1 January of the current year to today, so on 5 March it
		// covers 1 January to 5 March.
		Date now = new Date();
		end_year = DateUtil.yearWithDate(now);
		end_month = DateUtil.monthWithDate(now);
		end_day = DateUtil.dayWithDate(now);

		began_year = DateUtil.yearWithDate(now);
		began_month = 1;
		began_day = 1;

		updateDate();

		setRightBarButton(getApplicationContext().getString(R.string.download), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RijiWebServer.isOnWifi()) {
                    RijiWebServer.Start();
                    String message = String.format(Locale.getDefault(), "%s(http://%s:%d)",
                            getApplicationContext().getString(R.string.download_describe),
                            RijiWebServer.getInstance().getHostname(),
                            RijiWebServer.getInstance().getListeningPort());
                    BusinessUtil.alert(getApplicationContext().getString(R.string.download), message, PdfOutputActivity.this);
                } else {
					BusinessUtil.alert(getApplicationContext().getString(R.string.download),
							getApplicationContext().getString(R.string.download_connect_wifi),
							PdfOutputActivity.this);
				}
			}
		});

		findViewById(R.id.cell_pdf).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// PDF export is refused with an alert when isAndroid7 returns false; text and
				// photo exports have no such check.
				if (!BusinessUtil.isAndroid7()) {
					BusinessUtil.alert(
							"",
							getApplicationContext().getString(R.string.output_pdf_anroid7_detail),
							PdfOutputActivity.this);
					return;
				}

				// The sort switch is read at click time and captured as a final value, so a later
				// toggle does not affect an export already queued.
				Switch sw = findViewById(R.id.sort_asc);
				final boolean asc = sw.isChecked();

				final LoadingDialog loadingDialog = new LoadingDialog(PdfOutputActivity.this, getString(R.string.message_loading));
				loadingDialog.show();

				AsyncHandler.post(new Runnable() {
					@Override
					public void run() {

						PDFWriter.Builder builder = new PDFWriter.Builder();
						// The search context is built inside the posted runnable, so the date
						// fields are read when the job runs, not when the button was tapped.
						DiarySearchContext searchContext = new DiarySearchContext();
						searchContext.isAsc = asc;
						searchContext.startDate = new DateObject(began_year, began_month, began_day);
						searchContext.endDate = new DateObject(end_year, end_month, end_day);
						PDFWriter pdfWriter = builder
								.context(PdfOutputActivity.this)
								.search(searchContext)
								.build();

						try {
							pdfWriter.output();

							handler.post(new Runnable() {
								@Override
								public void run() {
									// An IllegalArgumentException from dismiss is swallowed so
									// that updateList still runs and shows the new file.
									try {
										loadingDialog.dismiss();
									} catch (IllegalArgumentException ignored) {
									}
									updateList();
								}
							});
						} catch (IOException e) {
							e.printStackTrace();

							handler.post(new Runnable() {
								@Override
								public void run() {
									loadingDialog.dismiss();
									BusinessUtil.alertSystemError(PdfOutputActivity.this);
								}
							});
						}
					}
				});
			}
		});

		findViewById(R.id.cell_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Switch sw = findViewById(R.id.sort_asc);
				final boolean asc = sw.isChecked();

				final LoadingDialog loadingDialog = new LoadingDialog(PdfOutputActivity.this, getString(R.string.message_loading));
				loadingDialog.show();

				AsyncHandler.post(new Runnable() {
					@Override
					public void run() {

						PDFWriter.Builder builder = new PDFWriter.Builder();
						DiarySearchContext searchContext = new DiarySearchContext();
						searchContext.isAsc = asc;
						searchContext.startDate = new DateObject(began_year, began_month, began_day);
						searchContext.endDate = new DateObject(end_year, end_month, end_day);
						PDFWriter pdfWriter = builder
								.context(PdfOutputActivity.this)
								.search(searchContext)
								.build();

						try {
							// Same flow as the PDF export but writes text output, and the dismiss
							// call is not wrapped in a try.
							pdfWriter.outputText();

							handler.post(new Runnable() {
								@Override
								public void run() {
									loadingDialog.dismiss();
									updateList();
								}
							});
						} catch (IOException e) {
							e.printStackTrace();

							handler.post(new Runnable() {
								@Override
								public void run() {
									loadingDialog.dismiss();
									BusinessUtil.alertSystemError(PdfOutputActivity.this);
								}
							});
						}
					}
				});
			}
		});

		findViewById(R.id.cell_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				final LoadingDialog loadingDialog = new LoadingDialog(PdfOutputActivity.this, getString(R.string.message_loading));
				loadingDialog.show();

				AsyncHandler.post(new Runnable() {
					@Override
					public void run() {
						// Both the success and failure results are posted only inside this null
						// check.
						if (manager != null) {
							try {
								manager.exportPhotosToZip();
							} catch (IOException e) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										loadingDialog.dismiss();
										BusinessUtil.alertSystemError(PdfOutputActivity.this);
									}
								});
								// Returning here keeps the success branch below from also
								// dismissing and refreshing after a failure.
								return;
							}

							handler.post(new Runnable() {
								@Override
								public void run() {
									loadingDialog.dismiss();
									updateList();
								}
							});
						}
					}
				});
			}
		});

		findViewById(R.id.began_date_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 1 selects the start date; selectDate treats any other value as the end date.
				selectDate(1);
			}
		});

		findViewById(R.id.end_date_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectDate(2);
			}
		});

		// The list is filled at startup only when checkExternalFilesDir returns true; exports and
		// deletions refresh it later.
		if (BusinessUtil.checkExternalFilesDir(this)) {
			updateList();
		}

		ListView listView = findViewById(R.id.list);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = findViewById(R.id.list);
				// The adapter item is the bare file name string from files[position], not a full
				// path.
				String filename = listView.getAdapter().getItem(position).toString();

				didTapDeletePDF(filename);

				// Returning true consumes the long press.
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = findViewById(R.id.list);
				String filename = listView.getAdapter().getItem(position).toString();

				didTapPDF(filename);
			}
		});

		// The permission listener's callbacks are all empty, so granting or denying changes
		// nothing on this screen.
		requestPermission();
	}

	/**
	 * Asks for confirmation before deleting one entry of the export folder; it is reached from a
	 * long press and from the third item of didTapPDF's menu.
	 */
	private void didTapDeletePDF(final String filename) {

		AlertDialog.Builder builder = new AlertDialog.Builder(PdfOutputActivity.this);
		builder.setTitle(R.string.delete);
		builder.setMessage(R.string.delete_this_file);
		// The positive button only dismisses; the deletion happens under the negative button
		// below.
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The path is built the same way as in updateList: external files dir, then
				// PDF_PATH, then "/" and the name.
				String filepath = getExternalFilesDir(null).getAbsolutePath() + PDFWriter.PDF_PATH + "/" + filename;
				File file = new File(filepath);
				// Plain files are removed with File.delete, and directories are removed
				// recursively through FileUtils.deleteDirectory.
				if (!file.isDirectory()) {
					file.delete();
				} else {
					try {
						FileUtils.deleteDirectory(file);
					} catch (IOException e) {
						e.printStackTrace();
						BusinessUtil.alertSystemError(PdfOutputActivity.this);
					}
				}
				// The list is rebuilt whether or not the deletion succeeded.
				updateList();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void didTapPDF(final String filename) {

		AlertDialog.Builder builder = new AlertDialog.Builder(PdfOutputActivity.this);

		// Menu indexes map directly to which: 0 shows the file in-app, 1 opens it with another
		// app, 2 deletes it.
		builder.setItems(new String[]{getString(R.string.action_show), getString(R.string.action_openas), getString(R.string.delete)},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (which == 0) {
							// Only names ending in txt or pdf go to the in-app viewer; choosing
							// show on a zip does nothing.
							if (filename.endsWith("txt") || filename.endsWith("pdf")) {
								String path = getExternalFilesDir(null).getAbsolutePath() + PDFWriter.PDF_PATH + "/" + filename;
								PDFViewActivity.StartActivity(PdfOutputActivity.this, path);
							}
						} else if (which == 1) {
							// The MIME type comes from the extension, with PDF as the fallback, so
							// "x.zip" gives application/zip and any name not ending in txt or zip
							// gives application/pdf.
							String mime = "application/pdf";
							if (filename.endsWith("txt")) {
								mime = "text/plain";
							} else if (filename.endsWith("zip")) {
								mime = "application/zip";
							}

							String path = getExternalFilesDir(null).getAbsolutePath() + PDFWriter.PDF_PATH + "/" + filename;

							// The content URI authority is the package name plus
							// ".mis.fileprovider", so it has to match the provider's declared
							// authority.
							Uri uri = PdfFileProvider.getUriForFile(
									PdfOutputActivity.this,
									getPackageName() + ".mis.fileprovider",
									new File(path));

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(uri, mime);
							// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
							// content URI.
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

							try {
								startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								// Shown when no installed app handles the intent's MIME type.
								BusinessUtil.alert(getString(R.string.action_show),
										getString(R.string.no_app_available),
										PdfOutputActivity.this);
							}
						} else if (which == 2) {
							didTapDeletePDF(filename);
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity, and
	 * export results are posted through it.
	 */
	private Handler handler = new Handler();
	private BackupManager manager;

	private void requestPermission() {
		requestRunTimePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionListener() {
			@Override
			public void onGranted() {

			}

			@Override
			public void onGranted(List<String> grantedPermission) {

			}

			@Override
			public void onDenied(List<String> deniedPermission) {

			}
		});
	}

	/**
	 * Rebuilds the list adapter from the current contents of the export folder, each row showing a
	 * file name and its size.
	 */
	private void updateList() {

		File file = getExternalFilesDir(null);
		// getExternalFilesDir returns null when that storage is unavailable; the current list is
		// then left unchanged.
		if (file == null)
			return;

		String path = file.getAbsolutePath() + PDFWriter.PDF_PATH;
		File backupDir = new File(path);
		// With no export folder yet, the list is cleared by setting a null adapter.
		if (!backupDir.exists()) {
			ListView listView = findViewById(R.id.list);
			listView.setAdapter(null);
			return;
		}

		final String[] files = backupDir.list();
		// File.list gives no guaranteed order, so the shown order is simply that order reversed.
		ArrayUtils.reverse(files);
		// Sizes are computed once here into an array parallel to files, so getView only looks them
		// up by position.
		final String[] sizes = new String[files.length];
		for (int i = 0; i < files.length; ++i) {
			sizes[i] = FileSizeUtil.getAutoFileOrFilesSize(path + "/" + files[i]);
		}
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return files.length;
			}

			@Override
			public Object getItem(int position) {
				return files[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = convertView;
				// A recycled row view is reused, and only a missing one is inflated.
				if (view == null) {
					view = LayoutInflater.from(PdfOutputActivity.this).inflate(R.layout.cell_detail, null);
				}
				TextView title = view.findViewById(R.id.title);
				TextView subtitle = view.findViewById(R.id.subtitle);

				title.setText(files[position]);
				subtitle.setText(sizes[position]);

				return view;
			}
		};

		ListView listView = findViewById(R.id.list);
		listView.setAdapter(adapter);
	}

	/**
	 * Opens a date picker that starts at the stored start date (type 1) or end date (any other
	 * type) and writes the choice back. The picker uses 0-based months, so a stored month of 3 is
	 * passed as 2, and a picked month of 2 is stored as 3.
	 */
	private void selectDate(final int type) {
		Date now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);

		DatePickerDialog datePickerDialog = new DatePickerDialog(
				PdfOutputActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						if (type == 1) {
							began_year = year;
							began_month = month + 1;
							began_day = dayOfMonth;
						} else {
							end_year = year;
							end_month = month + 1;
							end_day = dayOfMonth;
						}
						updateDate();
					}
				},
				type == 1 ? began_year : end_year,
				type == 1 ? began_month - 1 : end_month - 1,
				type == 1 ? began_day : end_day);
		// Hides the calendar view so that only the spinner-style picker is shown.
		datePickerDialog.getDatePicker().setCalendarViewShown(false);
		datePickerDialog.show();
	}

	/**
	 * Writes both dates as year/month/day with no zero padding, so day 5 of month 3 appears as
	 * ".../3/5".
	 */
	private void updateDate() {

		((TextView) findViewById(R.id.began_date_text)).setText(String.format(Locale.getDefault(),
				"%d/%d/%d", began_year, began_month, began_day));

		((TextView) findViewById(R.id.end_date_text)).setText(String.format(Locale.getDefault(),
				"%d/%d/%d", end_year, end_month, end_day));
	}
}
