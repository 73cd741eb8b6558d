/*
 * Holds the per-image paths, names, sizes and outcome that a background task fills in and
 * publishes to the host page as progress.
 */
package app.activity;

/**
 * Temporary result of processing an image.
 */
public class ImageResult {
  public int width;
  public int height;
  public int originalWidth;
  public int originalHeight;
  public int progress;
  public String message;
  public boolean success;
  public boolean finished;
  public String sourcePath;
  public String targetPath;
  public String tempPath;
  public String displayName;
  public String outputName;
  public OutputSettings settings;
}
