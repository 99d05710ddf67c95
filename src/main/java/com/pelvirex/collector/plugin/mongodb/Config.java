/*
 * Holds two parallel arrays used to recognise and normalise date strings. dateFormatCatchers
 * recognise a value, and the transformer at the same index turns a value matched by that format
 * into the first format's yyyy-MM-dd HH:mm:ss text. Callers try the formats in index order, so the
 * order of both arrays must stay aligned.
 */
package com.pelvirex.collector.plugin.mongodb;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class Config {

  public interface DateTransformer {
    String transform(String value) throws ParseException;
  }


  public static final SimpleDateFormat[] dateFormatCatchers = {
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
      new SimpleDateFormat("yyyy-MM-dd"),
      new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss 'GMT'Z (z)")};

  public static DateTransformer[] dateFormatTransformers = {
      new DateTransformer() {

        @Override
        public String transform(String value) {
          return value;
        }
      },
      new DateTransformer() {

        @Override
        public String transform(String value) {
          // A date-only value gains a midnight time of 00:00:00, so it fits format 0.
          return value + " 00:00:00";
        }
      },
      new DateTransformer() {

        @Override
        public String transform(String value) throws ParseException {
          // Parses with the long textual format at index 2 and reformats with the format at index
          // 0.
          return dateFormatCatchers[0].format(dateFormatCatchers[2].parse(value));
        }
      }};

}
