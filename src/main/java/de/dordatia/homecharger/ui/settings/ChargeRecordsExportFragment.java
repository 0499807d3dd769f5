/*
 * Lets the user pick a date range over a list of charge records passed in through setRecord, then
 * exports the records that fall wholly inside that range as a CSV or PDF file in the external
 * cache directory and offers it through a send chooser. onCreateView seeds the two range calendars
 * and date pickers from the first record's start and the last record's stop, and onDateChanged
 * keeps them updated. A click on an export button checks the range, sets mExportFormat and
 * restarts loader 0. The loader's background task builds the file and turns it into a FileProvider
 * Uri, which onLoadFinished hands to composeEmail. The PDF path shares pdfDoc, contentStream, the
 * row positions and the row counter across createPdfFile, drawCell, writeText and newPage, so
 * these only work when called in that order within one export.
 */
package de.dordatia.homecharger.ui.settings;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.ChargeRecord;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.dialog.OneButtonDialog;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChargeRecordsExportFragment extends BaseHomeChargerFragment implements View.OnClickListener, DatePicker.OnDateChangedListener, LoaderManager.LoaderCallbacks<Uri>
{
    public static final String TAG = ChargeRecordsExportFragment.class.getSimpleName();

    /**
     * Set by setRecord before the view is created; onCreateView treats element 0 as the earliest
     * record and the last element as the latest, and both export filters iterate it directly.
     */
    private ArrayList<ChargeRecord> mRecords;
    /**
     * Both formats are replaced by setDateFormat with the device's own date pattern, so these
     * fixed patterns apply only until that first call.
     */
    private SimpleDateFormat mDateFormatLayout = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
    private SimpleDateFormat mDateFormatExport = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
    /**
     * onCreateView moves fromDate to 00:00:00 and toDate to 23:59:59 so whole days are included;
     * both are read on the loader's background thread.
     */
    private Calendar fromDate = Calendar.getInstance();
    private Calendar toDate = Calendar.getInstance();
    /**
     * -1 means no picker is expanded; otherwise it holds the id of the single visible picker.
     */
    private int extendedViewId = -1;
    private TextView fromDateText;
    private TextView toDateText;

    /**
     * true selects CSV and false selects PDF; onCreateLoader's task reads it when the load runs.
     */
    private boolean mExportFormat;
    private PDDocument pdfDoc;
    private PDPageContentStream contentStream;
    /**
     * In PDF points from the bottom-left corner, yStart and yEnd are the bottom and top of the
     * last row drawn; drawCell lowers both by 20 first, so the first row spans 665 to 685, just
     * under the header box at 685 to 705.
     */
    private float yStart = 685, yEnd = 705; //initial values for y-position of the first cell; will be followed by cell positions - 20
    /**
     * Counts rows on the current page; drawCell starts a new page when it reaches 31.
     */
    private int cellCounter = 0; //increased by every cell drawing iteration
    /**
     * x positions of the four inner column borders, shared by the header and every row, splitting
     * the table from 45 to 565 into five columns.
     */
    private float seperationLine1  = 145, seperationLine2 = 245,
          seperationLine3 = 345, seperationLine4 = 445;
    /**
     * Baseline of the current row's text; writeText lowers it by 20 first, so the first row's text
     * sits at 670, 5 points above that row's bottom edge at 665.
     */
    private float textPosition = 690;

    public void setRecord(ArrayList<ChargeRecord> records)
    {
        // Only the reference is stored, so later changes to the caller's list show up in the next
        // export.
        mRecords = records;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called; it clears the menu so this screen shows no menu
        // items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Sets the page header each time the fragment starts; getView() is non-null here because
        // onCreateView has already returned.
        onStateChange();
    }

    @Override
    public void onStateChange()
    {
        super.onStateChange();
        TextView descriptionView = getView().findViewById(R.id.common_page_header_tv_wallbox_description);
        descriptionView.setText(R.string.WallboxSettings_Export);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_export_charging, container, false);

        // Called before the date labels are formatted so they use the device's date pattern rather
        // than the field defaults.
        setDateFormat();

        view.findViewById(R.id.settings_charge_records_export_csv).setOnClickListener(this);
        view.findViewById(R.id.settings_charge_records_export_pdf).setOnClickListener(this);
        view.findViewById(R.id.settings_charge_records_export_from_layout).setOnClickListener(this);
        view.findViewById(R.id.settings_charge_records_export_to_layout).setOnClickListener(this);
        DatePicker fromDatePicker = view.findViewById(R.id.settings_charge_records_export_from_picker);
        DatePicker toDatePicker = view.findViewById(R.id.settings_charge_records_export_to_picker);
        fromDateText = view.findViewById(R.id.settings_charge_records_export_from);
        toDateText = view.findViewById(R.id.settings_charge_records_export_to);


        // With no records the calendars keep the current time and the pickers are never
        // initialised with this listener, so picker changes do not reach onDateChanged.
        if (mRecords != null && mRecords.size() > 0)
        {

            ChargeRecord chargeRecordFirst = mRecords.get(0);
            ChargeRecord chargeRecordLast = mRecords.get(mRecords.size() - 1);

            fromDateText.setText(mDateFormatLayout.format(chargeRecordFirst.start));
            toDateText.setText(mDateFormatLayout.format(chargeRecordLast.stop));

            fromDate.setTime(chargeRecordFirst.start);
            // Registers this fragment as the listener and shows the record's day before the time
            // fields are cleared below.
            fromDatePicker.init(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH), this);
            // Truncates to the start of the day; a first record starting at 14:32 gives a range
            // start of 00:00:00 that day.
            fromDate.set(Calendar.HOUR_OF_DAY, 0);
            fromDate.set(Calendar.MINUTE, 0);
            fromDate.set(Calendar.SECOND, 0);

            toDate.setTime(chargeRecordLast.stop);
            toDatePicker.init(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH), this);
            // Extends to the end of the day so the last record, whose stop lies earlier that day,
            // still passes the stop filter.
            toDate.set(Calendar.HOUR_OF_DAY, 23);
            toDate.set(Calendar.MINUTE, 59);
            toDate.set(Calendar.SECOND, 59);

            // Floor for both pickers when the first record is older than 1 January 2014.
            Calendar defaultMinDate = Calendar.getInstance();
            defaultMinDate.set(2014,Calendar.JANUARY,1,0,0,0);
            defaultMinDate.set(Calendar.MILLISECOND, 0);

            // Calendar.compareTo returns 1 when fromDate is later; a first record from 2019 puts
            // the minimum on its day, one from 2013 puts it on 1 January 2014.
            if (fromDate.compareTo(defaultMinDate) == 1)
            {
                fromDatePicker.setMinDate(fromDate.getTimeInMillis());
                toDatePicker.setMinDate(fromDate.getTimeInMillis());
            }
            else
            {
                fromDatePicker.setMinDate(defaultMinDate.getTimeInMillis());
                toDatePicker.setMinDate(defaultMinDate.getTimeInMillis());
            }
            // Both pickers are capped at the last record's day, so no date past the data can be
            // chosen.
            fromDatePicker.setMaxDate(toDate.getTimeInMillis());
            toDatePicker.setMaxDate(toDate.getTimeInMillis());
        }

        return view;
    }

    private void composeEmail(Uri uri)
    {
        // The message/rfc822 type lets the chooser offer mail apps, and the read-permission flag
        // lets the chosen app open the FileProvider Uri; the chooser title is empty.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * The CSV export
     */
    private File createCSVFile(Date fromDate, Date toDate)
    {
        // Runs on the loader's background thread; rebuilding the formats makes the exported times
        // follow the current 12/24-hour setting.
        setDateFormat();

        BufferedWriter writer = null;
        File file = null;
        ArrayList<ChargeRecord> filteredRecords = new ArrayList<>();

        for (ChargeRecord chargeRecord : mRecords)
        {
            // A record matches only when it lies wholly inside the range: one starting at 23:30
            // the day before fromDate and ending inside the range is dropped.
            if (chargeRecord.start.compareTo(fromDate) >= 0 && chargeRecord.stop.compareTo(toDate) <= 0)
            {
                filteredRecords.add(chargeRecord);
            }
        }

        if (!filteredRecords.isEmpty())
        {
            // FileWriter is opened with append false, so a file of the same name is overwritten.
            file = new File(getActivity().getExternalCacheDir(), getExportFileName("csv"));

            try
            {
                writer = new BufferedWriter(new FileWriter(file, false));
                // The headline resource is written first, then one line per record, each followed
                // by newLine.
                writer.write(getString(R.string.WallboxSettings_Export_CSV_Headline));

                for (ChargeRecord chargeRecord : filteredRecords)
                {
                    Log.d(TAG, String.format("record for export: %s", chargeRecord.getJsonString()));

                    writer.write(csvLine(chargeRecord));
                    writer.newLine();
                }
            }
            catch (IOException e)
            {
                // A write failure makes the method return null, so the loader yields a null Uri
                // and no chooser opens.
                file = null;
            }
            finally
            {
                if (writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch (IOException e)
                    {
                        // A failure while flushing on close also discards the file.
                        file = null;
                    }
                }
            }
        }
        else
        {
            // This method runs off the main thread, so the empty-result dialog is posted to the UI
            // thread.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    OneButtonDialog.createDialog(getString(R.string.WallboxSettings_ViewChargeRecords_Empty)).show(getFragmentManager());
                }
            });
        }

        // Null when no record matched or the file could not be written. onLoadFinished then
        // opens no chooser.
        return file;
    }

    /**
     * The PDF export
     */
    private File createPdfFile()
    {
        // Uses the fromDate and toDate fields directly, the same values the CSV path receives as
        // arguments, with the same containment filter.
        setDateFormat();

        File file = null;
        ArrayList<ChargeRecord> filteredRecords = new ArrayList<>();

        for (ChargeRecord chargeRecord : mRecords)
        {
            if (chargeRecord.start.compareTo(fromDate.getTime()) >= 0 && chargeRecord.stop.compareTo(toDate.getTime()) <= 0)
            {
                filteredRecords.add(chargeRecord);
            }
        }

        // With no matching records no PDF is written and null is returned, with no dialog shown;
        // a PDF that cannot be drawn or saved returns null too.
        if (!filteredRecords.isEmpty())
        {
            file = new File(getActivity().getExternalCacheDir(), getExportFileName("pdf"));

            // PDFBox-Android must be initialised with a context before fonts and resources are
            // used; this runs on every PDF export.
            PDFBoxResourceLoader.init(getActivity());
            pdfDoc = new PDDocument();
            // Resets the shared layout state so a second export from the same fragment starts
            // again at the top of the first page.
            yStart = 685; yEnd = 705; textPosition = 690; cellCounter = 0;

            PDPage page = new PDPage();
            pdfDoc.addPage(page);

            try
            {
                // newPage replaces this stream at each page break, so the stream closed below
                // belongs to the last page.
                contentStream = new PDPageContentStream(pdfDoc, page);
                // The page header and table header come before any row because drawCell places
                // rows relative to the header box at 685 to 705.
                drawHeader();
                drawTableHeader();

                for (ChargeRecord chargeRecord : filteredRecords)
                {
                    drawCell(chargeRecord);
                }
                contentStream.close();
                // The content stream must be closed before save so the last page's drawing is
                // written into the file.
                pdfDoc.save(file);
                pdfDoc.close();
            }
            catch (IOException exception)
            {
                // Any drawing or save failure makes the method return null, so no chooser opens.
                Log.e("PDFCreator", "Unable to create PDF. IOException:", exception);
                file = null;
            }
            finally
            {
                try
                {
                    pdfDoc.close();
                }
                catch (IOException exception)
                {
                    Log.e("PDFCreator", "Unable to close PDF. IOException:", exception);
                }
            }
        }

        return file;
    }

    /*
      This function adds a new page to the pdf document
       and opens a content stream for it.
     */
    public void newPage()
    {
        // Each added page uses PDPage's default size; the caller has to redraw the headers on it.
        PDPage page = new PDPage();
        pdfDoc.addPage(page);
        //We have to close the current content stream because only one can be open at a time
        try
        {
            contentStream.close();
            contentStream = new PDPageContentStream(pdfDoc, page);
        }
        catch (IOException e)
        {
            Log.e("PDFCreator", "Unable to add new Page to PDF. IOException:", e);
        }
    }

    private void drawHeader() throws IOException
    {

        // The wallbox name goes at (45, 755) in bold 19 pt, and the range line at (45, 735) in 14
        // pt.
        contentStream.setFont(PDType1Font.TIMES_BOLD, 19);
        contentStream.beginText();
        contentStream.moveTextPositionByAmount(45, 755);
        contentStream.showText(StateController.getInstance(false).getWallboxName());
        contentStream.endText();

        contentStream.setFont(PDType1Font.TIMES_ROMAN, 14);
        contentStream.beginText();
        contentStream.moveTextPositionByAmount(45, 735);
        // Both dates use the layout format, so the line shows only days, with toDate's 23:59:59
        // left out.
        contentStream.showText(getString(R.string.ChargeRecordsExport_Headline, mDateFormatLayout.format(fromDate.getTime()), mDateFormatLayout.format(toDate.getTime())));
        contentStream.endText();

        // write pdf branding
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The branding bitmap is decoded again on every page, because drawHeader runs once per
        // page.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.branding_pdf);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
        // LosslessFactory embeds the bitmap without lossy compression; drawImage places it at
        // (390, 730) at 172 by 45 points, so it ends at x 562 and y 775.
        PDImageXObject ximage = LosslessFactory.createFromImage(pdfDoc, bitmap);
        contentStream.drawImage(ximage, 390, 730, 172, 45);
    }

    /*
     draws a table cell with fitting text
     */
    private void drawCell(ChargeRecord chargeRecord) throws IOException
    {
        // Row n of a page spans 685 - 20n to 705 - 20n; row 31, the last on a page, spans 65 to
        // 85.
        yStart -= 20;
        yEnd -= 20;
        //draw rectangle
        contentStream.drawLine(45, yStart, 565, yStart);
        contentStream.drawLine(45, yStart, 45, yEnd);
        contentStream.drawLine(45, yEnd, 565, yEnd);
        contentStream.drawLine(565, yEnd, 565, yStart);
        //draw important vertical section separation lines for header and cell
        contentStream.drawLine(seperationLine1, yStart, seperationLine1, yEnd);
        contentStream.drawLine(seperationLine2, yStart, seperationLine2, yEnd);
        contentStream.drawLine(seperationLine3, yStart, seperationLine3, yEnd);
        contentStream.drawLine(seperationLine4, yStart, seperationLine4, yEnd);

        //call function to write text in a formatted manner
        writeText(chargeRecord);

        // Counts the row just drawn; the page break below happens only after a row has been
        // written.
        cellCounter++;
        //after 31 cells, create a new page and add the header again. Reset text position and cell counter
        if(cellCounter == 31)
        {
            // Opens the new page's stream before drawHeader and drawTableHeader, which draw
            // through contentStream.
            newPage();
            drawHeader();
            drawTableHeader();
            // With textPosition back at 690, the next writeText lowers it to 670, inside the first
            // row of the new page.
            textPosition = 690;
            cellCounter = 0;
            //reset start and end position so the next cell follows the table header of the new page
            yStart = 685;
            yEnd = 705;
        }
    }

    private void writeText(ChargeRecord chargeRecord) throws IOException
    {
        textPosition -= 20;

        // Truncates to whole minutes: 95 minutes 30 seconds gives 95, shown below as 01:35.
        int durationInMinutes = (int) ((chargeRecord.stop.getTime() - chargeRecord.start.getTime()) / 60000);
        // font size
        contentStream.setFont(PDType1Font.TIMES_ROMAN, 12);
        //set "start" column
        contentStream.beginText();
        //position is originated in the lower left of the page
        contentStream.newLineAtOffset(57, textPosition);
        // Each x offset falls inside one column: 57 in 45-145, 157 in 145-245, 280 in 245-345, 385
        // in 345-445, and 460 or 500 in 445-565.
        contentStream.showText(mDateFormatExport.format(chargeRecord.start));
        contentStream.endText();
        //set "end" column
        contentStream.beginText();
        contentStream.newLineAtOffset(157, textPosition);
        contentStream.showText(mDateFormatExport.format(chargeRecord.stop));
        contentStream.endText();
        //set "duration" column
        contentStream.beginText();
        contentStream.newLineAtOffset(280, textPosition);
        contentStream.showText(String.format("%02d:%02d", durationInMinutes / 60, durationInMinutes % 60));
        contentStream.endText();
        //set "energy" column
        contentStream.beginText();
        contentStream.newLineAtOffset(385, textPosition);
        // chgNrg is divided by 1000 and shown with one decimal, so 12345 gives 12.3, with the
        // default locale's decimal separator.
        contentStream.showText(String.format("%.1f", chargeRecord.chgNrg / 1000.f));
        contentStream.endText();
        //set "RFID" column
        contentStream.beginText();

        //if the UID is empty or missing write something visible there
        if(chargeRecord.uid == null || "".equals(chargeRecord.uid))
        {
            contentStream.newLineAtOffset(500, textPosition);
            contentStream.showText("-");
        }
        else
        {
            contentStream.newLineAtOffset(460, textPosition);
            contentStream.showText(chargeRecord.uid);
        }

        contentStream.endText();
    }

    /*
    This function draws the formatted table header
     */
    private void drawTableHeader() throws IOException
    {
        //initial values for header
        float yStart = 685, yEnd = 705;
        //draw line
        contentStream.drawLine(45, yStart, 565, yStart);
        contentStream.drawLine(45, yStart, 45, yEnd);
        contentStream.drawLine(45, yEnd, 565, yEnd);
        contentStream.drawLine(565, yEnd, 565, yStart);
        //draw important vertical section separation lines
        contentStream.drawLine(seperationLine1, yStart, seperationLine1, yEnd);
        contentStream.drawLine(seperationLine2, yStart, seperationLine2, yEnd);
        contentStream.drawLine(seperationLine3, yStart, seperationLine3, yEnd);
        contentStream.drawLine(seperationLine4, yStart, seperationLine4, yEnd);
        // font size
        contentStream.setFont(PDType1Font.TIMES_ROMAN, 12);
        //set "start" column
        contentStream.beginText();
        //position is originated in the lower left of the page
        contentStream.newLineAtOffset(75, 690);
        contentStream.showText(getString(R.string.ChargeRecordsExport_Start));
        contentStream.endText();
        //set "end" column
        contentStream.beginText();
        contentStream.newLineAtOffset(180, 690);
        contentStream.showText(getString(R.string.ChargeRecordsExport_End));
        contentStream.endText();
        //set "duration" column
        contentStream.beginText();
        contentStream.newLineAtOffset(260, 690);
        contentStream.showText(getString(R.string.ChargeRecordsExport_Duration));
        contentStream.endText();
        //set "energy" column
        contentStream.beginText();
        contentStream.newLineAtOffset(360, 690);
        contentStream.showText(getString(R.string.ChargeRecordsExport_Energy));
        contentStream.endText();
        //set "RFID" column
        contentStream.beginText();
        contentStream.newLineAtOffset(490, 690);
        contentStream.showText(getString(R.string.ChargeRecordsExport_RFID));
        contentStream.endText();
    }

    private String getExportFileName(String extension)
    {
        // Builds ChargeRecords_<name>_<yyyyMMdd>-<HHmmss>.<extension> from the current time; with
        // only seconds in it, two exports in the same second get the same name and the second
        // overwrites the first.
        String wallboxName = StateController.getInstance(false).getWallboxName();
        Date date = new Date();
        SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat fileTimeFormat = new SimpleDateFormat("HHmmss");

        return String.format("ChargeRecords_%s_%s-%s.%s", wallboxName, fileDateFormat.format(date), fileTimeFormat.format(date), extension);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            // Tapping a date row toggles its picker through extendView.
            case R.id.settings_charge_records_export_from_layout:
                extendView(R.id.settings_charge_records_export_from_picker);
                break;
            case R.id.settings_charge_records_export_to_layout:
                extendView(R.id.settings_charge_records_export_to_picker);
                break;
            case R.id.settings_charge_records_export_csv:
                // Rejects a range whose start is not before its end; since fromDate keeps 00:00:00
                // and toDate keeps 23:59:59, choosing the same day for both still passes.
                if (fromDate.compareTo(toDate) >= 0)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    // The alert can only be closed with its OK button.
                    alert.setCancelable(false);
                    alert.setTitle(getText(R.string.WallboxSettings_Export_ValidationAlert_Title));
                    alert.setMessage(getText(R.string.WallboxSettings_Export_ValidationAlert_Message));

                    alert.setPositiveButton(getText(R.string.AlertView_OK_Button),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            });

                    alert.show();
                }
                else
                {
                    ((BaseHomeChargerActivity) getActivity()).startProgressDialog(null, getString(R.string.ProgressHUD_Loading));

                    // The flag must be set before the load starts because loadInBackground reads
                    // it; restartLoader discards any earlier loader 0 and forceLoad starts the
                    // work, as this loader does not override onStartLoading.
                    mExportFormat = true;
                    getLoaderManager().restartLoader(0, null, this).forceLoad();
                }
                break;
            case R.id.settings_charge_records_export_pdf:
                if (fromDate.compareTo(toDate) >= 0)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setCancelable(false);
                    alert.setTitle(getText(R.string.WallboxSettings_Export_ValidationAlert_Title));
                    alert.setMessage(getText(R.string.WallboxSettings_Export_ValidationAlert_Message));
                    alert.setPositiveButton(getText(R.string.AlertView_OK_Button),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            });
                    alert.show();
                }
                else
                {
                    ((BaseHomeChargerActivity) getActivity()).startProgressDialog(null, getString(R.string.ProgressHUD_Loading));

                    // false routes the background task to createPdfFile.
                    mExportFormat = false;
                    getLoaderManager().restartLoader(0, null, this).forceLoad();
                }
                break;
        }
    }

    private void extendView(int id)
    {
        // Case 1: no picker open, so the requested one is shown.
        if (extendedViewId == -1)
        {
            extendedViewId = id;
            getView().findViewById(extendedViewId).setVisibility(View.VISIBLE);
        }
        else if (extendedViewId == id)
        {
            getView().findViewById(extendedViewId).setVisibility(View.GONE);
            extendedViewId = -1;
        }
        else
        {
            // Case 3: another picker is open; it is hidden first so only one is ever visible.
            getView().findViewById(extendedViewId).setVisibility(View.GONE);
            getView().findViewById(id).setVisibility(View.VISIBLE);
            extendedViewId = id;
        }
    }

    private String csvLine(ChargeRecord chargeRecord)
    {
        // Same whole-minute duration as the PDF, so 125 minutes becomes 02:05.
        int durationInMinutes = (int) ((chargeRecord.stop.getTime() - chargeRecord.start.getTime()) / 60000);

        // The separator comes from resources, so it can differ by language.
        String separator = getString(R.string.WallboxSettings_Export_CSV_Separator);

        // Columns are wallbox name, start, stop, duration, energy and uid, with a null uid written
        // as an empty field and a separator after the last column.
        return StateController.getInstance(false).getWallboxName() +
                separator +
                mDateFormatExport.format(chargeRecord.start) +
                separator +
                mDateFormatExport.format(chargeRecord.stop) +
                separator +
                //duration in hh:mm and energy in kWh
                String.format("%02d:%02d", durationInMinutes / 60, durationInMinutes % 60) +
                separator +
                String.format("%.1f", chargeRecord.chgNrg / 1000.f) +
                separator +
                (chargeRecord.uid == null ? "" : chargeRecord.uid) +
                //final separator at the end of the line
                separator;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // set(year, month, day) changes only the date fields, so fromDate keeps 00:00:00 and
        // toDate keeps 23:59:59 from onCreateView.
        switch (view.getId())
        {
            case R.id.settings_charge_records_export_from_picker:
                fromDate.set(year, monthOfYear, dayOfMonth);
                // The label is reformatted at once so the text next to the picker matches the
                // chosen day.
                fromDateText.setText(mDateFormatLayout.format(fromDate.getTime()));
                break;
            case R.id.settings_charge_records_export_to_picker:
                toDate.set(year, monthOfYear, dayOfMonth);
                toDateText.setText(mDateFormatLayout.format(toDate.getTime()));
                break;
        }
    }

    @Override
    public Loader<Uri> onCreateLoader(int id, Bundle args)
    {
        // The anonymous loader reads the fragment's fields and calls its export methods from a
        // background thread.
        return new AsyncTaskLoader<Uri>(getActivity())
        {
            @Override
            public Uri loadInBackground()
            {
                File file;

                if (mExportFormat)
                {
                    file = createCSVFile(fromDate.getTime(), toDate.getTime());
                }
                else
                {
                    file = createPdfFile();
                }

                if (file != null)
                {
                    // FileProvider.getUriForFile needs a provider registered with the authority
                    // made from the package name plus ".provider" that covers the external cache
                    // directory.
                    return FileProvider.getUriForFile(getContext(), HomeChargerApplication.getApplicationContextGlobal().getPackageName() + ".provider", file);
                }

                return null;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Uri> loader, Uri data)
    {
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();

        // A null Uri means nothing was exported; the progress dialog has already been stopped
        // above.
        if (data != null)
        {
            composeEmail(data);
        }
    }

    /**
     * Also stops the progress dialog when the loader is reset without delivering a result.
     */
    @Override
    public void onLoaderReset(Loader<Uri> loader)
    {
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();
    }

    private void setDateFormat()
    {
        // Takes the pattern of the device's short date format for the app context.
        String dateFormat = ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(HomeChargerApplication.getApplicationContextGlobal())).toLocalizedPattern();
        // Turns a pattern such as dd.MM.yyyy into dd.MM.yy; a pattern without yyyy is left as it
        // is.
        dateFormat = dateFormat.replace("yyyy", "yy"); // reduce to two digit year
        mDateFormatLayout = new SimpleDateFormat(dateFormat);

        // append time to format
        if (android.text.format.DateFormat.is24HourFormat(getActivity()))
        {
            // A 24-hour clock gives times such as 13:05.
            mDateFormatExport = new SimpleDateFormat(String.format("%s HH:mm", dateFormat));
        }
        else
        {
            // A 12-hour clock adds the AM/PM marker, so 13:05 shows as 01:05 PM.
            mDateFormatExport = new SimpleDateFormat(String.format("%s hh:mm a", dateFormat));
        }
    }
}
