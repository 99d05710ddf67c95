/*
 * Emulates an external reporting service. A static catalogue of six sample report definitions is
 * built once when the class loads, and each instance, bound to one plugin settings object, matches
 * the configured external report id against that catalogue. getSchema and getQuery both do this
 * lookup, store the match in the report field and throw MIRuntimeException when nothing matches;
 * getQuery then passes the settings to the matched report to produce its rows. getImage works
 * apart from the catalogue and renders a two-series, four-quarter clustered bar chart to PNG,
 * which it reads back as a BufferedImage.
 */
package com.pelvirex.collector.plugin.sample.service;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.sample.SampleSettings;
import com.pelvirex.collector.plugin.sample.entities.Report;
import com.pelvirex.collector.plugin.sample.entities.ReportField;

import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.jCharts.axisChart.AxisChart;
import org.jCharts.chartData.AxisChartDataSet;
import org.jCharts.chartData.DataSeries;
import org.jCharts.encoders.PNGEncoder;
import org.jCharts.properties.AxisProperties;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.ClusteredBarChartProperties;
import org.jCharts.properties.LegendProperties;
import org.jCharts.test.TestDataGenerator;
import org.jCharts.types.ChartType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emulation of external service
 * 
 */
public class ServiceEmulation {
  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceEmulation.class);

  /**
   * Catalogue shared by all instances; within this class it is filled only by the static block
   * below.
   */
  private static final List<Report> DIFFERENT_REPORTS = new ArrayList<Report>();

  /**
   * Column definitions reused across several reports, so one ReportField instance can appear in
   * more than one report and even twice in the same report.
   */
  private static final ReportField PERSON;
  private static final ReportField EMAIL;
  private static final ReportField ID;
  private static final ReportField COUNTRY;
  private static final ReportField DATE;
  private static final ReportField VALUE;
  private static final ReportField REGION;

  static {
    PERSON = new ReportField("Person", ReportField.Type.PERSON);
    EMAIL = new ReportField("Email", ReportField.Type.EMAIL);
    ID = new ReportField("Id", ReportField.Type.ID);
    COUNTRY = new ReportField("Country", ReportField.Type.COUNTRY);
    DATE = new ReportField("Date", ReportField.Type.DATE);
    VALUE = new ReportField("Value", ReportField.Type.VALUE);
    REGION = new ReportField("Region", ReportField.Type.REGION);

    Report report = new Report("personalData", "Personal Data");
    report.addColumns(ID, PERSON, EMAIL, DATE);
    DIFFERENT_REPORTS.add(report);

    report = new Report("sampleSalesByCountries", "Sample Sales");
    report.addColumns(DATE, VALUE, COUNTRY);
    DIFFERENT_REPORTS.add(report);

    report = new Report("sampleSalesByRegions", "Sample Sales");
    report.addColumns(DATE, VALUE, REGION);
    DIFFERENT_REPORTS.add(report);

    report = new Report("metricData", "Metric data");
    report.addColumns(DATE, ID);
    DIFFERENT_REPORTS.add(report);

    report = new Report("SaleDate", "Sale Date");
    // Person and email are each added twice with the same field objects, giving this report six
    // columns.
    report.addColumns(ID, PERSON, EMAIL, PERSON, EMAIL, DATE);
    DIFFERENT_REPORTS.add(report);

    report = new Report("Data", "Data");
    report.addColumns(ID, PERSON, EMAIL, DATE, COUNTRY);
    DIFFERENT_REPORTS.add(report);

  }

  private SampleSettings settings;
  /**
   * Report last resolved by getSchema or getQuery; each of those calls overwrites it.
   */
  private Report report;

  /**
   * Create service class.
   * 
   * @param settings is sample plugin Settings
   */
  public ServiceEmulation(SampleSettings settings) {
    this.settings = settings;
  }

  /**
   * Get list available reports from service.
   * 
   * @return list of available reports
   */
  public List<Report> getDifferentReports() {
    // Returns the shared static list itself, so a change made through it is seen by every
    // instance.
    return DIFFERENT_REPORTS;
  }

  /**
   * Get schema of the report.
   * 
   * @return schema of the report with results
   */
  public ExternalReport getSchema() {
    LOGGER.debug("getSchema() method started");
    ExternalReport schema = new ExternalReport();
    // The match is stored before the null check, so an unknown id leaves this field null before
    // the exception is thrown.
    this.report = getReport();
    if (report == null) {
      throw new MIRuntimeException("Unknown external report id: " + settings.getExternalReportId());
    }
    schema.setColumns(report.getHeaders());
    LOGGER.debug("Service emulation class, finished with getSchema() processing");
    return schema;
  }


  /**
   * Get report data.
   * 
   * @return report data with headers
   */
  public QueryResponse getQuery() {
    QueryResponse queryResponse = new QueryResponse();
    report = this.getReport();
    if (report == null) {
      throw new MIRuntimeException("Unknown external report id: " + settings.getExternalReportId());
    }
    queryResponse.setHeader(report.getHeaders());
    // Row generation is left to the report, which receives the whole settings object.
    queryResponse.setData(report.getData(settings));
    return queryResponse;
  }
  
  

	/**
	 * Find the report whose path matches the configured external report id.
	 * 
	 * @return matching report, or null if none matches
	 */
	public Report getReport() {
		Report report = null;
		// Scans every report without stopping early, so if two paths ever matched the id the later
		// one would be kept; equals is case-sensitive, so an id differing only in case finds
		// nothing and null is returned.
		for (Report r : DIFFERENT_REPORTS) {
			if (r.getPath().equals(settings.getExternalReportId())) {
				report = r;
			}
		}
		return report;
	}

  /**
   * Render a sample clustered bar chart; the data is seeded from the settings so
   * the same settings always produce the same chart.
   * 
   * @return rendered chart image
   */
  public BufferedImage getImage(){
		BufferedImage image = null;
		// Sum of four hash codes; int overflow simply wraps, so any sum is a valid seed, and equal
		// strings and filters give an equal seed and therefore equal bar heights.
		int hash = settings.getUsername().hashCode()
				+ settings.getPassword().hashCode()
				+ settings.getExternalReportId().hashCode()
				+ settings.getExternalFilters().hashCode();
		Random rand = new Random(hash);
		
		String[] xAxisLabels = { "Q1", "Q2", "Q3", "Q4" };
		String xAxisTitle = "Quarter";
		String yAxisTitle = "Sales Count";
		String title = "CountryVsSales - Bar Chart";

		DataSeries dataSeries = new DataSeries(xAxisLabels, xAxisTitle, yAxisTitle, title);
		
		// Two rows, one per legend label, by four columns, one per quarter label; each value lies
		// in [0, 100) and is drawn in row order, so the seed fixes every bar.
		double[][] data = { {rand.nextDouble() * 100,rand.nextDouble() * 100,rand.nextDouble() * 100,rand.nextDouble() * 100},
				  			{rand.nextDouble() * 100,rand.nextDouble() * 100,rand.nextDouble() * 100,rand.nextDouble() * 100} };
		
		String[] legendLabels = { "USA", "Canada" };
		// Bar colours come from this separate call and not from the seeded generator above.
		Paint[] paints = TestDataGenerator.getRandomPaints(2);
		ClusteredBarChartProperties clusteredBarChartProperties = new ClusteredBarChartProperties();
		AxisChartDataSet axisChartDataSet = null;
		try {
			axisChartDataSet = new AxisChartDataSet(data, legendLabels, paints, ChartType.BAR_CLUSTERED,
					clusteredBarChartProperties);
			dataSeries.addIAxisPlotDataSet(axisChartDataSet);
			ChartProperties chartProperties = new ChartProperties();
			AxisProperties axis_Properties = new AxisProperties();
			LegendProperties legend_Properties = new LegendProperties();
			AxisChart my_output_chart = new AxisChart(dataSeries, chartProperties, axis_Properties, legend_Properties, 640,
					480);
			// The chart is encoded to PNG in memory and then decoded with ImageIO, which turns the
			// encoder's byte output into a BufferedImage.
			OutputStream out = new ByteArrayOutputStream();
			PNGEncoder.encode(my_output_chart, out);
			byte[] imageByteArr = ((ByteArrayOutputStream) out).toByteArray();
			ByteArrayInputStream input = new ByteArrayInputStream(imageByteArr);	
			image = ImageIO.read(input);

		} catch (Exception e) {
			// Any failure while building, encoding or decoding is logged and rethrown as
			// MIRuntimeException carrying only the original message.
			LOGGER.error("collecting image faild {}", e.getMessage());
			throw new MIRuntimeException("collecting image faild :" + e.getMessage());
		}
		return image;
		
	}
}
