/*
 * Lays out, draws and drives a modal dialog held entirely in static state: either one wrapped text
 * (layoutMode 0) or a list of items with optional icons and checkboxes. Callers clear it with
 * reset, fill the header, body, items and commandKeys, then call layout, which sizes and centers
 * the panel and sets ready. paint redraws everything whenever dirty is set; otherwise it copies
 * Level.buffer to the screen and animates the selection on top. handleKey turns GameScreen.lastKey
 * into an action that moves the selection or scroll position, or stores result and calls
 * GameScreen.resolveDialog.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class ItemMenu implements GameTables {
   /**
    * Extra pixels added to each list row in layoutMulti. Once a touch pointer is seen it becomes 7
    * and, being static, stays 7 for every later layout.
    */
   private static byte pointerStep = 2;
   /**
    * Vertical offset that centers a soft key icon (sprite 38) inside the bar (sprite 9); e.g. bar
    * 20 and icon 14 give (20 - 14 + 1) >> 1 = 3.
    */
   public static final int halfBarHeight = GameTables.frameRects[9][3] - GameTables.frameRects[38][3] + 1 >> 1;
   /**
    * Height kept free for the soft key bar; every screen except 22 subtracts barOffset - 5 from
    * the usable height.
    */
   private static final int barOffset = GameTables.frameRects[9][3] + 2;
   public static int menuX;
   public static int menuY;
   public static int menuWidth;
   public static int menuHeight;
   private static int contentTop;
   public static int availableHeight;
   public static int contentX;
   public static int contentY;
   public static int columnsWidth;
   public static int visibleColumns;
   public static int scrollHeight;
   private static int iconX;
   private static int iconY;
   private static int imageX;
   private static int imageY;
   public static byte rowHeight;
   /**
    * In text mode this is the number of text rows shown at once; in list mode it is the number of
    * rows that fit.
    */
   private static int visibleRows;
   private static int totalRows;
   /**
    * In text mode this is the first wrapped row shown; in list mode it is the index of the
    * selected item.
    */
   public static int selectedIndex;
   /**
    * Number of items drawn in the last full list paint; page up and page down move by this amount.
    */
   private static int visibleItemCount;
   /**
    * Stays false from reset until layout has run, so paint draws nothing before the sizes exist.
    */
   private static boolean ready;
   private static int scrollTrackHeight;
   private static int scrollX;
   private static int scrollBarWidth;
   private static boolean scrollable;
   /**
    * When set, the next paint redraws the whole panel into the buffer; when clear, paint only
    * copies Level.buffer and draws the animated parts.
    */
   private static boolean dirty;
   /**
    * Records that layout or a key arrived while a paint was running; that paint clears dirty when
    * it finishes, so this flag sets dirty again to keep the change from being lost.
    */
   private static boolean pendingRedraw;
   public static GameScreen owner;
   public static byte layoutMode;
   public static byte screenId;
   public static Object result;
   /**
    * Optional picture under the header: sprite id, frame, and an optional third entry naming a
    * frame drawn first as an underlay.
    */
   public static byte[] iconRef;
   public static short[] headerImage;
   public static short[] commandKeys;
   public static short[] itemData;
   public static Object[][] itemArgs;
   /**
    * Number of text rows each item takes, set by measureRows; this is the larger of its wrapped
    * lines and its icon height in rows.
    */
   public static int[] itemRowCounts;
   /**
    * Rows taken by the drawn items above the selected one, counted from the first drawn item; the
    * highlight's y position is derived from it.
    */
   private static int rowsBefore;
   public static boolean[] checkedFlags;
   public static boolean hasCheckboxes;
   public static byte[][] itemIcons;
   private static short[] wrappedText;
   /**
    * Seven entries equal to action 8 form the prefix; the last slot is overwritten with the digit
    * key that follows.
    */
   private static final byte[] keySequence = new byte[] { 8, 8, 8, 8, 8, 8, 8, 0 };
   private static byte keySequenceIndex;
   public static boolean hideTitle;
   public static boolean circular;

   static {
      scrollBarWidth = GameTables.frameRects[44][2];
      dirty = true;
   }

   /**
    * Clears the content and sizes so that a new dialog can be filled. ready becomes false, so
    * paint stays idle until layout runs again.
    */
   public static void reset() {
      availableHeight = 0;
      rowHeight = 0;
      menuX = 0;
      menuY = 0;
      menuWidth = 0;
      menuHeight = 0;
      columnsWidth = 0;
      contentX = 0;
      contentY = 0;
      totalRows = 0;
      visibleRows = 0;
      visibleItemCount = 0;
      contentTop = 0;
      selectedIndex = 0;
      scrollable = false;
      result = null;
      iconRef = null;
      headerImage = null;
      commandKeys = null;
      itemData = null;
      itemArgs = null;
      itemRowCounts = null;
      ready = false;
      rowsBefore = 0;
      checkedFlags = null;
      hasCheckboxes = false;
      itemIcons = null;
      wrappedText = null;
   }

   /**
    * Requires headerImage, and either wrappedText (mode 0) or itemData, to be set first. maxWidth
    * leaves 6 pixels of margin, and gets 4 of them back when GameScreen.fallbackState is 0.
    * rowHeight is the font height plus a fifth; a 15 pixel font gives 18.
    */
   public static void layout() {
      dirty = false;
      int maxWidth = Level.width - 2 - 2 - 2;
      availableHeight = Level.height - 3 - 3 - (screenId == 22 ? 0 : barOffset - 5);
      if (GameScreen.fallbackState == 0) {
         maxWidth += 4;
      }

      rowHeight = (byte)(Assets.fontHeight + Assets.fontHeight / 5);
      contentTop = 4 + rowHeight;
      // Starting width is counted in characters here; each layout variant later turns it into
      // pixels.
      menuWidth = headerImage.length + 6;
      if (layoutMode == 0) {
         layoutSingle(maxWidth);
      } else {
         layoutMulti(maxWidth);
      }

      if (iconRef != null) {
         iconX = menuX + (menuWidth - GameTables.frameRects[iconRef[0]][2] >> 1);
         iconY = menuY + contentTop + 4;
      }

      imageX = menuX + (menuWidth - headerImage.length * Assets.charWidth >> 1);
      imageY = menuY + 2 + (contentTop - Assets.fontHeight >> 1);
      // The scroll track is the scroll area minus the two end caps of sprite 44; the bar sits
      // against the panel's right border.
      if (scrollable) {
         scrollTrackHeight = scrollHeight - GameTables.frameRects[44][3] * 2;
         scrollX = menuX + menuWidth - scrollBarWidth - 2 - 1;
      }

      ready = true;
      dirty = true;
      pendingRedraw = GameScreen.rendering;
   }

   /**
    * Grows a box one column and one row per step, starting from the header width, until the text
    * fits or both limits are hit. For example, with 60 glyphs, a 16 glyph header, 30 columns and 8
    * rows allowed, the steps are 16x1, 17x2, 18x3, then 19x4 = 76 ≥ 60, which stops. Text that
    * cannot fit even at the maximum goes straight to full width.
    */
   private static void layoutSingle(int maxWidth) {
      int maxColumns = (maxWidth - 4 - 5 - 5) / Assets.charWidth;
      int maxRows = visibleRowCount();
      visibleColumns = menuWidth;
      if (wrappedText.length <= maxColumns * maxRows) {
         visibleRows = 1;

         // grow the text box until the whole text fits or the limits are reached
         while(true) {
            if (visibleColumns > maxColumns) {
               visibleColumns = maxColumns;
            }

            if (visibleRows > maxRows) {
               visibleRows = maxRows;
            }

            if (wrappedText.length <= visibleColumns * visibleRows || visibleColumns == maxColumns && visibleRows == maxRows) {
               break;
            }

            ++visibleColumns;
            ++visibleRows;
         }
      } else {
         visibleColumns = maxColumns;
      }

      totalRows = Assets.countLines(wrappedText, visibleColumns);
      columnsWidth = visibleColumns * Assets.charWidth;
      // Too many lines means the box scrolls: the width is narrowed by the scroll bar and the
      // lines are counted again at the new column count.
      if (totalRows > maxRows) {
         visibleRows = maxRows;
         columnsWidth -= scrollBarWidth;
         visibleColumns = indexAtPixel(columnsWidth);
         totalRows = Assets.countLines(wrappedText, visibleColumns);
         scrollable = true;
      } else {
         visibleRows = totalRows;
         scrollable = false;
      }

      int barWidth = scrollable ? scrollBarWidth : 0;
      // Adds the scroll bar and the borders and padding back, then caps the result at the screen
      // limit.
      menuWidth = Math.min(columnsWidth + barWidth + 4 + 5 + 5, maxWidth);
      scrollHeight = visibleRows * rowHeight;
      menuHeight = contentTop + scrollHeight + 4 + 3 + 2 + iconHeight();
      centerPanel();
   }

   /**
    * Width is the widest item in characters plus the indent, turned into pixels and capped at
    * maxWidth. A list scrolls only when its measured rows exceed the rows that fit. columnsWidth
    * starts at minus one character when scrolling and then has the text width added, so a
    * scrolling list is one character narrower.
    */
   private static void layoutMulti(int maxWidth) {
      if (GameScreen2.hasTouchSupport() && MM.screen.hasPointerEvents()) {
         pointerStep = 7;
      }

      rowHeight += circular ? (byte)1 : pointerStep;
      itemRowCounts = new int[itemData.length];
      int indent = 0;
      // The indent makes room for the checkbox sprite and for the icon of the last item, which
      // serves as the icon width for the whole list.
      if (hasCheckboxes) {
         indent = GameTables.frameRects[6][2] + 2;
      }

      if (itemIcons != null) {
         indent += GameTables.frameRects[itemIcons[itemIcons.length - 1][0]][2] + 4;
      }

      int indentColumns = indexAtPixel(indent + 4 + 5 + 5);
      menuWidth += 2;

      for(int index = 0; index < itemData.length; ++index) {
         menuWidth = Math.max(menuWidth, getItemData(index).length + 1 + indentColumns);
      }

      menuWidth = Math.min(menuWidth * Assets.charWidth, maxWidth);
      totalRows = measureRows(menuWidth - indentColumns * Assets.charWidth);
      int shownRows;
      if ((shownRows = visibleRowCount()) >= totalRows) {
         shownRows = totalRows;
         scrollable = false;
      } else {
         scrollable = true;
         totalRows = measureRows(menuWidth - indentColumns * Assets.charWidth);
         columnsWidth = -Assets.charWidth;
      }

      // From here totalRows counts items, not text rows; drawScrollThumb and the arrows compare
      // item indices with it.
      totalRows = itemData.length;
      menuHeight = shownRows * rowHeight + contentTop + 4 + 3 + 2 + iconHeight();
      centerPanel();
      contentX += indent;
      visibleRows = visibleRowCount();
      columnsWidth += menuWidth - indentColumns * Assets.charWidth;
      visibleColumns = indexAtPixel(columnsWidth);
      scrollHeight = visibleRows * rowHeight;
   }

   /**
    * Stores each item's row count and returns their sum. Icon rows are the icon height divided by
    * rowHeight, rounded up: a 30 pixel icon with 12 pixel rows gives 3. An item without an icon
    * counts as 1 pixel tall, so it needs one row.
    */
   private static byte measureRows(int width) {
      byte rows = 0;
      int columns = indexAtPixel(width);

      for(int index = 0; index < itemData.length; ++index) {
         itemRowCounts[index] = Assets.countLines(getItemData(index), columns);
         if (itemIcons != null) {
            int iconLeft = itemIcons[index] == null ? 1 : GameTables.frameRects[itemIcons[index][0]][3];

            // an icon taller than the text needs extra rows
            int iconRows;
            for(iconRows = 0; iconLeft > rowHeight; ++iconRows) {
               iconLeft -= rowHeight;
            }

            if (iconLeft > 0) {
               ++iconRows;
            }

            if (itemRowCounts[index] < iconRows) {
               itemRowCounts[index] = iconRows;
            }
         }

         rows += itemRowCounts[index];
      }

      return rows;
   }

   /**
    * Pixel height left after the header, the padding and the icon, divided by rowHeight;
    * Assets.roundUpCarry is then added to that quotient.
    */
   private static int visibleRowCount() {
      int space;
      return (space = availableHeight - 4 - contentTop - 3 - 2 - iconHeight()) / rowHeight + Assets.roundUpCarry(space, rowHeight);
   }

   private static int iconHeight() {
      return iconRef != null ? GameTables.frameRects[iconRef[0]][3] + 4 : 0;
   }

   /**
    * Items with arguments are formatted with them; all others are taken as plain text ids.
    */
   private static short[] getItemData(int index) {
      short[] text;
      if (itemArgs != null) {
         text = Assets.formatText(itemData[index], itemArgs[index]);
      } else {
         text = Assets.getText(itemData[index]);
      }

      return text;
   }

   /**
    * Draws a two pixel shadow, the outer box and an inner box whose colour changes when there is a
    * border, a header strip of height headerHeight, and sprite 45 at both header corners.
    */
   public static void drawPanel(Graphics g, int x, int y, int width, int height, int border, int headerHeight, boolean withBackground) {
      if (withBackground) {
         drawBackground(g);
      }

      g.setClip(0, 0, Level.width, Level.height);
      g.setColor(0);

      // shadow
      for(int offset = 1; offset < 3; ++offset) {
         g.drawRect(x + 2 + offset, y + 2 + offset, width - (offset << 1), height - (offset << 1));
      }

      g.setStrokeStyle(0);
      Assets.drawBox(g, x, y, width, height, true, border > 0 ? 9211020 : 11446175);
      if (border > 0) {
         Assets.drawBox(g, x + border, y + border, width - (border << 1), height - (border << 1), false, 11446175);
      }

      Assets.drawBox(g, x + border, y + border, width - (border << 1), headerHeight, false, 6518395);
      Assets.drawSprite(g, (byte)45, 0, x + border + 2, y + border + 2);
      Assets.drawSprite(g, (byte)45, 0, x + border + width - (border << 1) - 2 - GameTables.frameRects[45][2], y + border + 2);
   }

   /**
    * Tiles sprite 19 in 16 pixel cells, with two extra columns and rows beyond Level.tileColumns
    * and Level.tileRows.
    */
   public static void drawBackground(Graphics g) {
      for(int column = 0; column < Level.tileColumns + 2; ++column) {
         for(int row = 0; row < Level.tileRows + 2; ++row) {
            Assets.drawSprite(g, (byte)19, 0, column * 16, row * 16);
         }
      }

   }

   /**
    * The full redraw goes into buffer, and the soft keys are drawn only on that path. Screen 22
    * never shows them. hideTitle skips the panel, the header and the icon but not the content.
    */
   public static synchronized void paint(Graphics buffer, Graphics screen) {
      boolean showSoftKeys = false;
      if (!ready) {
         return;
      }

      GameScreen.rendering = true;
      if (dirty) {
         if (GameScreen.fallbackState == 0) {
            GameScreen.introStep = 25;
            owner.drawIntro(buffer);
         }

         buffer.setColor(0);
         if (!hideTitle) {
            drawPanel(buffer, menuX, menuY, menuWidth, menuHeight, 2, contentTop, true);
            Assets.drawText(buffer, headerImage, imageX, imageY);
            if (iconRef != null) {
               // A three entry iconRef draws its underlay frame first, at the same position.
               if (iconRef.length == 3) {
                  Assets.drawSprite(buffer, iconRef[0], iconRef[2], iconX, iconY);
               }

               Assets.drawSprite(buffer, iconRef[0], iconRef[1], iconX, iconY);
            }
         }

         if (screenId != 22) {
            showSoftKeys = true;
         }

         buffer.setColor(0);
      }

      if (layoutMode == 0) {
         drawSingle(buffer, screen);
      } else {
         drawMulti(buffer, screen);
      }

      if (showSoftKeys) {
         drawSoftKeys(buffer);
      }

      if (pendingRedraw) {
         dirty = true;
         pendingRedraw = false;
      }

      GameScreen.rendering = false;
   }

   /**
    * The full path draws the thumb and the rows starting at selectedIndex. The cheap path copies
    * the finished buffer and pulses the arrows on top.
    */
   private static void drawSingle(Graphics buffer, Graphics screen) {
      if (dirty) {
         buffer.setClip(0, 0, Level.width, Level.height);
         if (scrollable) {
            drawScrollThumb(buffer, visibleRows, selectedIndex);
         }

         System.gc();
         Assets.drawTextBlock(buffer, wrappedText, selectedIndex, contentX, contentY, visibleColumns, visibleRows, rowHeight);
         dirty = false;
      } else {
         screen.drawImage(Level.buffer, 0, 0, 0);
         if (scrollable) {
            drawScrollArrows(screen, visibleRows, selectedIndex);
         }
      }

   }

   /**
    * The full path picks the items to draw, draws them and clears dirty. Later paints copy
    * Level.buffer and draw only the moving selection marker over it.
    */
   private static void drawMulti(Graphics buffer, Graphics screen) {
      if (dirty) {
         buffer.setClip(0, 0, Level.width, Level.height);
         int first = 0;
         int end = itemData.length;
         if (scrollable) {
            // pick the first item so that the selected one is visible
            int rowsToSelected = 0;

            // The count includes the selected item's own rows. Items are then skipped from the top
            // until the rest fits. Rows [1,2,1,1], 3 visible, selected 3: the total is 5; skipping
            // item 0 leaves 4, skipping item 1 leaves 2, so drawing starts at item 2.
            for(int index = 0; index <= selectedIndex; ++index) {
               rowsToSelected += itemRowCounts[index];
            }

            int skipped = 0;
            if (rowsToSelected > visibleRows) {
               for(int index = 0; index <= selectedIndex; ++index) {
                  if (rowsToSelected - skipped <= visibleRows) {
                     first = index;
                     break;
                  }

                  skipped += itemRowCounts[index];
               }
            }

            int rows = 0;

            // Stops before the first item whose rows would overflow the visible area; in the
            // example above both items 2 and 3 fit, so visibleItemCount is 2.
            for(int index = first; index < itemData.length; ++index) {
               if ((rows += itemRowCounts[index]) > visibleRows) {
                  end = index;
                  break;
               }
            }

            visibleItemCount = end - first;
            if (screenId != 22) {
               drawScrollThumb(buffer, visibleItemCount, first);
            }

            // The clip stops items from drawing outside the panel.
            buffer.setClip(menuX, menuY, menuWidth, menuHeight);
         }

         int rowY = contentY;
         rowsBefore = 0;

         for(int index = first; index < end; ++index) {
            if (itemIcons != null) {
               short iconOffset = 0;
               if (hasCheckboxes) {
                  iconOffset = (short)(0 + (GameTables.frameRects[6][2] + 3));
               }

               if (itemIcons[index] != null) {
                  if (circular) {
                     Assets.drawTileColored(buffer, itemIcons[index][1], (byte)1, menuX + 5 + iconOffset, rowY, 0);
                  } else {
                     Assets.drawSprite(buffer, itemIcons[index][0], itemIcons[index][1], menuX + 5 + iconOffset, rowY);
                  }
               }
            }

            if (hasCheckboxes) {
               Assets.drawSprite(buffer, (byte)6, checkedFlags[index] ? 1 : 0, menuX + 5, rowY + 1);
            }

            if (index < selectedIndex) {
               rowsBefore += itemRowCounts[index];
            }

            short[] text;
            if (itemArgs == null) {
               text = Assets.getText(itemData[index]);
            } else {
               text = Assets.formatText(itemData[index], itemArgs[index]);
            }

            int textOffset = 0;
            // Short items are centered in the column, except in mode 2. An item without an icon in
            // a list that has icons moves left by half the icon indent, instead of being centered.
            if (layoutMode != 2 && text.length < visibleColumns) {
               textOffset = columnsWidth - text.length * Assets.charWidth >> 1;
            }

            if (itemIcons != null && itemIcons[index] == null) {
               textOffset = -(GameTables.frameRects[itemIcons[itemIcons.length - 1][0]][2] + 4 >> 1);
            }

            // Circular lists draw a separator line above every item except the first.
            if (circular && index > 0) {
               buffer.setColor(4342338);
               buffer.setStrokeStyle(1);
               buffer.setClip(contentX, rowY - 2, columnsWidth - 2, 1);
               buffer.drawLine(contentX, rowY - 2, contentX + columnsWidth - 2, rowY - 2);
               buffer.setStrokeStyle(0);
            }

            if (itemRowCounts[index] == 1) {
               Assets.drawText(buffer, text, contentX + textOffset, rowY);
            } else {
               Assets.drawTextBlock(buffer, text, 0, contentX + textOffset, rowY, visibleColumns, itemRowCounts[index], rowHeight);
            }

            rowY += rowHeight * itemRowCounts[index];
         }

         owner.hasPointerEvents();
         dirty = false;
         System.gc();
      } else {
         screen.drawImage(Level.buffer, 0, 0, 0);
         int highlightWidth;
         if (scrollable) {
            highlightWidth = columnsWidth;
            if (screenId != 22) {
               drawScrollArrows(screen, visibleItemCount, selectedIndex);
            }
         } else {
            highlightWidth = columnsWidth + 3;
         }

         // Screen 22 shows two sprite 16 markers that move in and out with animCycle. Other
         // non-circular lists get a pulsing highlight covering all rows of the selected item.
         if (screenId == 22) {
            Assets.drawSprite(screen, (byte)16, 0, contentX - (GameTables.frameRects[16][2] << 1) + Math.abs(12 - GameScreen.animCycle), contentY + rowHeight * rowsBefore - 2);
            Assets.drawSprite(screen, (byte)16, 0, contentX + (GameTables.frameRects[16][2] >> 1) + highlightWidth - Math.abs(12 - GameScreen.animCycle), contentY + rowHeight * rowsBefore - 2);
         } else if (!circular) {
            // pulsing grey tone of the selection
            int shade = 0;
            if (layoutMode == 0 && scrollable || layoutMode != 0) {
               // 65793 puts the same 0 to 255 value into the red, green and blue bytes, which
               // gives a grey. animCycle 6 gives abs(6) << 1 = 12, and 12 * 255 / 24 = 127.
               shade = 65793 * ((Math.abs(12 - GameScreen.animCycle) << 1) * 255 / 24);
            }

            try {
               Assets.drawHighlight(screen, contentX - 2, contentY + rowHeight * rowsBefore - 2, highlightWidth, rowHeight * itemRowCounts[selectedIndex], true, -1, shade, shade);
            } catch (Exception ignored) {
            }
         }
      }

   }

   /**
    * Either tiles its own bar from sprite 9 with icon frames taken from the command ids, or swaps
    * the LCDUI commands. The old commands are removed before the new ones are added, so repeated
    * redraws do not pile them up. The first command is Command.OK with priority 1; the second is
    * Command.SCREEN with priority 2.
    */
   public static void drawSoftKeys(Graphics g) {
      if (!GameScreen.useCommands) {
         int barY = Level.height - GameTables.frameRects[9][3];

         for(int x = 0; x < Level.width; x += GameTables.frameRects[9][2]) {
            Assets.drawSprite(g, (byte)9, 0, x, barY);
         }

         drawSoftKeyIcon(g, 2, barY + halfBarHeight, commandKeys[0] - 126, 4);
         if (commandKeys.length > 1) {
            drawSoftKeyIcon(g, Level.width - GameTables.frameRects[38][2] - 2, barY + halfBarHeight, commandKeys[1] - 126, 5);
         }
      } else {
         owner.removeCommand(GameScreen.backCommand);
         owner.removeCommand(GameScreen.secondaryCommand);
         GameScreen.backCommand = new Command(Assets.getString(commandKeys[0]), 4, 1);
         owner.addCommand(GameScreen.backCommand);
         if (commandKeys.length > 1) {
            GameScreen.secondaryCommand = new Command(Assets.getString(commandKeys[1]), 1, 2);
            owner.addCommand(GameScreen.secondaryCommand);
         }
      }

   }

   /**
    * Draws the key frame (sprite 38), then centers the command symbol (sprite 39, given frame)
    * inside it.
    */
   public static void drawSoftKeyIcon(Graphics g, int x, int y, int frame, int slot) {
      Assets.drawSprite(g, (byte)38, 0, x, y);
      Assets.drawSprite(g, (byte)39, frame, x + (GameTables.frameRects[38][2] >> 1) - (GameTables.frameRects[39][2] >> 1), y + (GameTables.frameRects[38][3] >> 1) - (GameTables.frameRects[39][3] >> 1));
   }

   /**
    * Draws the track from sprite 44 caps and middle pieces, then a thumb scaled to the share
    * shown, at least 4 pixels. With 5 of 20 shown, track 80 and first 10: height 20, offset 40.
    * Once the last entries are visible, the thumb is pinned to the bottom.
    */
   private static void drawScrollThumb(Graphics g, int shown, int first) {
      for(int pieceY = contentY + GameTables.frameRects[44][3]; pieceY < contentY + scrollHeight - GameTables.frameRects[44][3]; pieceY += GameTables.frameRects[44][3]) {
         Assets.drawSprite(g, (byte)44, 2, scrollX, pieceY);
      }

      Assets.drawSprite(g, (byte)44, 0, scrollX, contentY);
      Assets.drawSprite(g, (byte)44, 1, scrollX, contentY + scrollHeight - GameTables.frameRects[44][3]);
      int thumbHeight = Math.max(100 * shown / totalRows * scrollTrackHeight / 100, 4);
      int thumbOffset = 100 * first / totalRows * scrollTrackHeight / 100;
      int thumbY = Math.min(scrollTrackHeight - thumbHeight, thumbOffset);
      if (totalRows - first <= shown) {
         thumbY = scrollTrackHeight - thumbHeight;
      }

      Assets.drawBox(g, scrollX + 1, contentY + GameTables.frameRects[44][3] + thumbY, scrollBarWidth - 2, thumbHeight, true, 6518395);
      Assets.drawSprite(g, (byte)45, 0, scrollX + 1 + (scrollBarWidth - 2 >> 1) - (GameTables.frameRects[45][2] >> 1), contentY + GameTables.frameRects[44][3] + thumbY + (thumbHeight >> 1) - (GameTables.frameRects[45][3] >> 1));
   }

   /**
    * The top arrow pulses when the view has moved past the start and the bottom one when more lies
    * below. List modes that scroll pulse both all the time.
    */
   private static void drawScrollArrows(Graphics g, int shown, int first) {
      int shade = 0;
      if (layoutMode == 0 && scrollable || layoutMode != 0) {
         shade = 65793 * ((Math.abs(12 - GameScreen.animCycle) << 1) * 255 / 24);
      }

      if (first > 0 || layoutMode != 0 && scrollable) {
         Assets.drawHighlight(g, scrollX, contentY, GameTables.frameRects[44][2], GameTables.frameRects[44][3], true, -1, shade, shade);
      }

      if (totalRows - first > shown || layoutMode != 0 && scrollable) {
         Assets.drawHighlight(g, scrollX, contentY + scrollHeight - GameTables.frameRects[44][3], GameTables.frameRects[44][2], GameTables.frameRects[44][3], true, -1, shade, shade);
      }

   }

   /**
    * 999999 marks no pending key; it is written back after handling, so each key is processed
    * once. The redraw flags are set before the key is handled so that the change appears on the
    * next paint.
    */
   public static synchronized void handleKey() {
      if (GameScreen.lastKey != 999999) {
         int action = owner.mapKeyToAction(GameScreen.lastKey);
         GameScreen.animStep = 1;
         dirty = true;
         pendingRedraw = GameScreen.rendering;
         if (layoutMode == 0) {
            handleCommandKey(action);
         } else {
            handleSelectKey(action);
         }

         GameScreen.lastKey = 999999;
      }
   }

   private static void handleCommandKey(int action) {
      // secret key sequence: after the prefix a digit key 0-2 and one more key choose a level,
      // any other key triggers a shortcut
      if (keySequenceIndex >= keySequence.length - 1) {
         // A digit 0 to 2 right after the prefix is stored in the last slot. The next key then
         // gives the level as digit * 10 + key + 6, where key is lastKey - 48 and a missing key
         // counts as 53. Digit 1 then key 53 gives 10 + 5 + 6 = 21, and only 7 to 27 are used.
         if (keySequenceIndex == keySequence.length - 1 && GameScreen.lastKey >= 48 && GameScreen.lastKey <= 50) {
            keySequence[keySequenceIndex] = (byte)(GameScreen.lastKey - 48);
            ++keySequenceIndex;
         } else {
            if (keySequenceIndex == keySequence.length) {
               keySequenceIndex = 0;
               int key;
               if ((key = GameScreen.lastKey) == 999999) {
                  key = 53;
               }

               int level;
               if ((level = keySequence[keySequence.length - 1] * 10 + (key - 48) + 6) > 6 && level <= 27) {
                  GameScreen.goToLevel((byte)level);
               }

               return;
            }

            // Any other key after the prefix clears the sequence and may run one shortcut, chosen
            // by action. The key is still handled normally after that.
            keySequenceIndex = 0;
            if (action == 3) {
               GameScreen.gold = 1000000;
            } else if (action == 9) {
               wrappedText = Assets.toGlyphs((new StringBuffer()).append(Runtime.getRuntime().totalMemory()).append("_").append(Runtime.getRuntime().freeMemory()).toString());
            } else if (action == 4) {
               GameScreen.difficulty = 0;
            } else if (action == 5) {
               GameScreen.difficulty = 1;
            }
         }
      } else if (keySequence[keySequenceIndex] == action) {
         ++keySequenceIndex;
      } else {
         keySequenceIndex = 0;
      }

      // The cancel actions close the dialog only when a second command key exists, returning that
      // key's id as a string. Actions 0, 10 and 12 close it with the first key's id.
      if ((action == 1 || action == 13) && commandKeys.length == 2) {
         result = String.valueOf(commandKeys[1]);
         GameScreen.resolveDialog();
      } else {
         if (action != 0 && action != 10 && action != 12) {
            if (scrollable) {
               int step = 0;
               if (action == 2) {
                  step = -1;
               } else if (action == 3) {
                  step = 1;
               } else if (action == 7) {
                  step = -visibleRows;
               } else if (action == 9) {
                  step = visibleRows;
               }

               if (step != 0) {
                  selectedIndex += step;
                  if (selectedIndex < 0) {
                     selectedIndex = 0;
                  }

                  // Keeps a full page in view. With 12 rows and 5 visible, the highest start is 7.
                  if (selectedIndex > totalRows - visibleRows) {
                     selectedIndex = totalRows - visibleRows;
                  }
               }
            }

         } else {
            result = String.valueOf(commandKeys[0]);
            GameScreen.resolveDialog();
         }
      }
   }

   /**
    * In mode 2, action 10 toggles the selected checkbox. Actions 0 and 12 return the checks as
    * "true;false;..." or, without checkboxes, the selected index. Other modes return the selected
    * item's text id as a Short, or null on cancel.
    */
   private static void handleSelectKey(int action) {
      if (layoutMode == 2) {
         if (action == 10 || action == 12 && !hasCheckboxes) {
            if (hasCheckboxes) {
               checkedFlags[selectedIndex] = !checkedFlags[selectedIndex];
            } else {
               result = String.valueOf(selectedIndex);
               GameScreen.resolveDialog();
            }

            return;
         }

         if (action == 0 || action == 12) {
            if (hasCheckboxes) {
               StringBuffer buffer = new StringBuffer();

               for(int index = 0; index < checkedFlags.length; ++index) {
                  buffer.append(checkedFlags[index]).append(';');
               }

               result = buffer.toString();
            } else {
               result = String.valueOf(selectedIndex);
            }

            GameScreen.resolveDialog();
            return;
         }

         if ((action == 1 || action == 13) && commandKeys.length > 1) {
            result = null;
            GameScreen.resolveDialog();
            return;
         }
      }

      if ((action == 1 || action == 13) && commandKeys.length > 1) {
         result = null;
         GameScreen.resolveDialog();
      } else {
         if (action != 0 && action != 10 && action != 12) {
            if (action == 3) {
               // A circular scrolling list jumps from the visible block straight to the first item
               // below it. At the ends a circular list stops, while others wrap around.
               if (selectedIndex < visibleItemCount && circular && scrollable) {
                  selectedIndex = visibleItemCount;
               } else {
                  ++selectedIndex;
               }

               if (selectedIndex >= itemData.length) {
                  if (circular) {
                     --selectedIndex;
                     return;
                  }

                  selectedIndex = 0;
               }
            } else if (action == 2) {
               --selectedIndex;
               if (selectedIndex < 0) {
                  if (circular) {
                     selectedIndex = 0;
                     return;
                  }

                  selectedIndex = itemData.length - 1;
               }
            } else if (action == 7) {
               selectedIndex -= visibleItemCount;
               if (selectedIndex < 0) {
                  selectedIndex = itemData.length - 1;
                  return;
               }
            } else if (action == 9) {
               selectedIndex += visibleItemCount;
               if (selectedIndex >= itemData.length) {
                  selectedIndex = 0;
               }
            }

         } else {
            result = new Short(itemData[selectedIndex]);
            GameScreen.resolveDialog();
         }
      }
   }

   /**
    * Centers the panel horizontally, and vertically in the height above the soft key bar. Content
    * starts below the border, the header, the padding and any icon.
    */
   private static void centerPanel() {
      menuX = Level.width - menuWidth >> 1;
      menuY = Level.height - (screenId == 22 ? 0 : barOffset - 5) - menuHeight >> 1;
      contentX = menuX + 2 + 5;
      contentY = menuY + 2 + contentTop + 3 + iconHeight();
   }

   public static void setItemText(short textId, Object[] args) {
      wrappedText = Assets.formatText(textId, args);
   }

   public static void setHeaderImage(short textId) {
      headerImage = Assets.getText(textId);
   }

   public static void setHeaderImageArgs(short textId, Object[] args) {
      headerImage = Assets.formatText(textId, args);
   }

   /**
    * Turns a pixel width into a character count: the whole characters, plus Assets.roundUpCarry
    * for the remainder.
    */
   private static int indexAtPixel(int pixels) {
      return pixels / Assets.charWidth + Assets.roundUpCarry(pixels, Assets.charWidth);
   }
}
