/*
 * Keeps up to 50 pre-formatted chat lines and paints a scrollable window of them below the canvas
 * header. addEntry turns a message into markup strings and wraps them to the line width: colour
 * runs sit between ¤ marks, card keys between ± marks and an icon tag between µ marks. addLines
 * then stores them. paint walks the stored lines from selected, downward in mode 0 or upward in
 * mode 1, hands each line to drawItem, and records in anchor where drawing stopped. The scroll
 * methods move selected and mode relative to anchor, and they refuse to act until a paint has
 * overflowed once and set ready.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageList2 {

   /**
    * Canvas that supplies cards, style groups and the emoticon setting, and that is asked to fetch
    * missing avatars and cards.
    */
   private MainCanvas owner;
   public int type = 0;
   public String title;
   public StoredEntry entry;
   public boolean visible = true;
   
   /**
    * Time of the last addEntry call. Once more than 300000 ms (five minutes) pass without another,
    * the next paint appends one reminder line, and reminderSent blocks a second one until addEntry
    * clears it.
    */
   private long lastUpdate;
   private boolean reminderSent;
   /**
    * Moment of the last addEntry call, formatted into the reminder line's text.
    */
   private Calendar timestamp;
   
   /**
    * Drawing area size derived in layout from the canvas metrics; contentHeight is also the page
    * budget that pageDown spends.
    */
   private int contentWidth;
   private int contentHeight;
   private int leftX=0;
   public int state;
   public int kind;
   public int focusIndex;
   /**
    * Stored display lines as markup strings, oldest first; addLines and addLine drop the oldest as
    * soon as there are more than 50.
    */
   private Vector lines = new Vector();

   /**
    * Index of the line paint starts from: the top line in mode 0, the bottom line in mode 1.
    */
   private int selected;
   /**
    * Set by each paint to the index where drawing stopped. That is the line that crossed the
    * bottom edge in mode 0 or the top edge in mode 1, or one past the end (lines.size() or -1)
    * when every line fit. The scroll methods use it to flip direction and to size a page.
    */
   private int anchor;
   // 0: lines are drawn downward from the selected one, 1: upward
   private byte mode=0;
   // 2: at the top, 1: following the newest line, 0: in between
   private byte scrollState = 2;

   /**
    * Top start for downward drawing and bottom edge for upward drawing, each 4 pixels inside the
    * header and the screen bottom.
    */
   private int startY=0;
   private int bottomY=0;
   private int lineGap;
   
   /**
    * Wrap width when the icon column takes room at the left.
    */
   private int iconWrapWidth=0;   
   private int wrapWidth=0;
   
   /**
    * Scratch reference to the avatar last looked up in drawItem, replaced on each tagged line.
    */
   private Image icon=null;      
   /**
    * Highlight words of the most recent addEntry call, replaced on each call.
    */
   private Vector words=new Vector();
   /**
    * Becomes true on the first paint whose downward pass runs past the bottom. Until then
    * scrolling is refused and no arrows are drawn.
    */
   private boolean ready = false;
   
   /**
    * Set in layout from the icon and line heights; see layout for the arithmetic.
    */
   private int pageCount=1;
   /**
    * Reset to true at the start of each paint; drawItem clears it after asking for one missing
    * card.
    */
   private boolean cardRequestAllowed=true;
   
   public String label=null;
   public String text=null;
   /**
    * Key into owner.groupInfos; resolveStyle looks it up lazily and caches the result in style.
    */
   public Integer styleKey=null;
   public ThemeSettings style=null;
   
   /**
    * While locked is false and state is 3, addEntry queues its arguments in pending instead of
    * adding lines.
    */
   public boolean locked = false;
   public Vector pending = new Vector();
           
   /**
    * layout runs first; it reads only MainCanvas statics, so the fields assigned afterwards are
    * not needed by it.
    */
   public MessageList2(StoredEntry entry, int kind, String title, int state, MainCanvas owner, int type){
      layout();

      this.entry = entry;
      this.kind = kind;
      this.owner = owner;
      this.title = title;
      this.state = state;
      this.type = type;
   }

   /**
    * Derives the drawing geometry from the canvas metrics, so it must run again whenever those
    * change. Example: screenHeight 320 and headerHeight 20 give contentHeight 296, startY 24 and
    * bottomY 316.
    */
   public final void layout(){
      contentHeight = MainCanvas.screenHeight -(MainCanvas.headerHeight + 4);
      contentWidth = MainCanvas.contentWidth - 4;
      wrapWidth=contentWidth-8;
      iconWrapWidth=wrapWidth-MainCanvas.chatIconWidth;
      focusIndex =-1;
      lineGap = MainCanvas.fontHeight;
      
      // Example: chatIconWidth 31 and lineGap 15 give 32/16 = 2, which is nonzero, so pageCount
      // becomes 3. A quotient of 0 stays 0.
      pageCount = ((MainCanvas.chatIconWidth+1)/(lineGap+1));
      if(((MainCanvas.chatIconWidth+1)/(lineGap+1))!=0)
         pageCount+=1;
      
      startY=MainCanvas.headerHeight+2+2;
      bottomY=MainCanvas.screenHeight-2-2;
      leftX=4;
   }

   /**
    * State 1 jumps to the newest line drawn upward, and state 2 to the oldest line drawn downward.
    * State 0 only records the value and leaves selected and mode alone.
    */
   private void setScrollState(byte scrollState){
      this.scrollState = scrollState;

      if(this.scrollState == 1){
         mode=1;
         selected = lines.size()-1;
      }else
      if(this.scrollState == 2){
         mode = 0;
         selected = 0;
      }
   }

   /**
    * Looks at selected only. A one-line or empty list has selected 0 and counts as at the top,
    * because that test comes first.
    */
   private void updateScrollState(){
      if(selected == 0)
         scrollState = 2;
      else
      if(selected == (lines.size() - 1))
         scrollState = 1;
      else
         scrollState = 0;
   }

   /**
    * A failed lookup leaves style null, so the group lookup is retried on every call until it
    * succeeds. Meanwhile the shared default ThemeSettings is used.
    */
   private ThemeSettings resolveStyle(){
      if(style != null)
         return style;
      else
      if(styleKey != null){
         style = (ThemeSettings)owner.groupInfos.get(styleKey);
         if(style != null)
            return style;
      }

      return ThemeSettings.getInstance();
   }

   /**
    * Draws the background, may append the idle reminder, then draws lines from selected until one
    * crosses the far edge. The first overflow in mode 0 sets ready, jumps to the newest line and
    * repaints from scratch, so a list that has just filled shows its end. After the loop it draws
    * a neighbour line past the edge so partly visible lines and icons show through the clip, then
    * draws the scroll arrows.
    */
   public final void paint(Graphics graphics){
      synchronized(this){
         ThemeSettings theme = resolveStyle();
         cardRequestAllowed = true;

         AppUtil.drawBorderedPanel(graphics,
                              0, MainCanvas.headerHeight,
                              2,
                              MainCanvas.screenWidth,
                              MainCanvas.screenHeight - MainCanvas.headerHeight,
                              true, false,
                              theme.getBgColor(), theme.getImage(),
                              theme.getItemHeight());

          // Clips to the panel's inner area, 2 pixels in from each side, so lines drawn past the
          // edges are cut off.
          graphics.setClip(2, MainCanvas.headerHeight + 2,
                            MainCanvas.screenWidth - 4,
                            MainCanvas.screenHeight - MainCanvas.headerHeight - 4);

         //check to add reminder warning
         synchronized(this){
            if(lines.size() != 0){
               // This nested lock on the same object is reentrant. The reminder needs a non-empty
               // list and is added once per idle stretch.
               if(reminderSent == false && ((System.currentTimeMillis() - lastUpdate) > 300000L)){
                  reminderSent = true;

                  int frameColor = resolveStyle().getFrameColor();
                  // The reminder is one colour run, ¤frameColor¤∫ followed by the text and time,
                  // then ¤. Its leading ∫ makes drawItem draw a dotted rule before the text. It
                  // goes in through addLine, so it is neither wrapped nor numbered, and it is
                  // drawn in this same paint.
                  StringBuffer reminder = new StringBuffer("\u00a4");
                  reminder.append(frameColor)
                          .append("\u00a4").append("\u222b").append(
                                            AppUtil.getLocalizedString(173))
                          .append(AppUtil.formatTime(timestamp)).append("\u00a4");

                  addLine(1, "", reminder.toString());
               }//reminder
            }//list is not empty

         }

         anchor = selected;
         int count = 0;
         
         // An empty list returns here, so only the background is drawn.
         if(lines.size()<=0)
            return;
         graphics.setFont(MainCanvas.font);
         int yPos = startY;
         
         // Upward drawing starts at the bottom edge, and drawItem moves up from there.
         if(mode == 1)
            yPos = bottomY;
         for(int i = selected;
            ((mode == 1) ? (i >= 0) : (i < lines.size()));
            i = ((mode == 1) ? (i - 1) : (i + 1))){
            // count is 1 only for the first line, which lets drawItem size a partly hidden icon
            // row differently.
            count++;
            yPos = drawItem(count, graphics, lines.elementAt(i).toString(), yPos);
               
            if(mode == 1){
                  if(yPos <= 2 + MainCanvas.headerHeight)
                     break;

                  anchor -= 1;
            } else {
                  // Downward drawing stops once the line just drawn reaches past the content area;
                  // anchor then holds that line's index.
                  if(yPos >= MainCanvas.headerHeight + contentHeight){
                     if(ready==false){
                        // The recursive paint runs with ready already set, so it cannot recurse
                        // again. It redraws the background over this pass.
                        ready = true;
                        //the list overflows: start over from the bottom
                        setScrollState((byte) 1);
                        paint(graphics);
                        return;
                     }
                     break;
                  }

                  anchor += 1;
               }
         }//drawn all selected lines    
            
         // The edge lines below get a count above any used in the loop, so drawItem never treats
         // them as the first line.
         count += 1;

         if(mode == 1) {
            //used to get first full line
            if((anchor - 1) >= 0)//just above anchor
               drawItem(count, graphics, lines.elementAt(anchor - 1).toString(), yPos);
            
            // When the bottom line starts an icon message and the following line is its
            // continuation, the continuation is drawn too. Trace with bottomY 316, chatIconHeight
            // 32 and lineGap 14: the icon line's top is 284, and the continuation is passed 313.
            // With a page count above 1, drawItem moves it up by lineGap to 299, which is 15 below
            // 284, the icon row's second text line.
            if((selected + 1) >= 0 && (selected + 1) < lines.size()){
               String selectedLine = lines.elementAt(selected).toString();
                  TextEntry selectedEntry = new TextEntry(this, selectedLine);
               if(selectedEntry.tagId.equals("-2") || selectedEntry.tagId.equals("-1")) {

               } else {
                  String nextLine = lines.elementAt(selected + 1).toString();
                  TextEntry next = new TextEntry(this, nextLine);
                  if(next.tagId.equals("-2")) {
                     //catch the first line of next too
                     drawItem(count, graphics, nextLine, bottomY - (MainCanvas.chatIconHeight - lineGap) + 1 + lineGap);
                  }
               }
            }
         } else {
            //used to get first full line of next msg
            if((anchor + 1) < lines.size()) {
               drawItem(count, graphics, lines.elementAt(anchor + 1).toString(), yPos);
            }
        
            // In mode 0, the line just above the top is drawn above startY so its lower part or
            // its icon shows through the clip. If the top line is a continuation, its message's
            // first line goes one lineGap above, so the icon reaches down into view. Otherwise the
            // previous line is placed one line height above, or a full icon height above when it
            // carries an icon.
            if((selected - 1) >= 0 && (selected - 1) < lines.size()) {
               String selectedLine = lines.elementAt(selected).toString();
               TextEntry selectedEntry = new TextEntry(this, selectedLine);
               if(selectedEntry.tagId.equals("-2")) {
                  String previousLine = lines.elementAt(selected - 1).toString();
                  TextEntry previous = new TextEntry(this, previousLine);
                  if(previous.tagId.equals("-2") || selectedEntry.tagId.equals("-1")) {
                              
                  } else {
                     //catch up the last line too
                     drawItem(count, graphics, previousLine, startY - 1 - lineGap);
                  }
               } else {
                  if(selectedEntry.tagId.equals("-2") || selectedEntry.tagId.equals("-1")) {

                  } else {
                     String previousLine = lines.elementAt(selected - 1).toString();
                     TextEntry previous = new TextEntry(this, previousLine);
                     if(previous.tagId.equals("-2") || previous.tagId.equals("-1")) {
                        drawItem(count, graphics, previousLine, startY - 1 - lineGap);
                     } else {
                        drawItem(count, graphics, previousLine, startY - 1 - MainCanvas.chatIconHeight);

                     }
                  }
                  
               }
            }
         }         
         // Arrows show only once ready. The up arrow is hidden only at the first line drawn
         // downward, and the down arrow only at the last line drawn upward.
         if(ready){
            if(this.mode != 0 || this.selected != 0)
               AppUtil.drawUpArrow(graphics,
                                 MainCanvas.screenWidth - 2 - 12,
                                 MainCanvas.headerHeight + 2);

            if(this.mode != 1 || this.selected != lines.size() - 1)
               AppUtil.drawDownArrow(graphics,
                                 MainCanvas.screenWidth - 2 - 12,
                                 MainCanvas.screenHeight - 2 - 12);
         }
      }//lock
   }

   /**
    * Draws one stored line at yPos and returns the y where the next line in the current direction
    * starts. In mode 1 the line is placed above yPos and the result is above it, and in mode 0
    * below. lineNumber is 1 only for the first line of a paint.
    */
   private int drawItem(int lineNumber, Graphics g, String line, int yPos){

      int topY = yPos;
      int nextY;
      TextEntry item = new TextEntry(this, line);
      int contentX = leftX;
      // Upward: the line's height is subtracted first, so topY becomes this line's top and nextY
      // lies just above it.
      if(mode == 1){
         if(item.tagged){
            // A single-page icon line, or the first line drawn when it isn't a continuation, takes
            // a full icon height. Other tagged lines take one text line, because the icon drawn at
            // a message's first line reaches down over its continuation lines.
            if(item.pageCount == 1){
               topY = topY - (MainCanvas.chatIconHeight);
            } else
            if((lineNumber == 1) && (item.tagId.equals("-2") == false)){
                  topY = topY - (MainCanvas.chatIconHeight);
            } else {
                  topY = topY - lineGap;
               }
            nextY = topY - 1;
               // A continuation line draws no icon but is still indented by the icon column below.
               if (item.tagId.equals("-2")) {

               } else {
                  // Tag "0" means the local avatar, and any other id, or "0" when no avatar loaded,
                  // is looked up. A missing image draws a dotted placeholder and asks the owner to
                  // fetch it, so a later repaint shows the image.
                  icon = (item.tagId.equals("0") && MainCanvas.avatarImage != null)?MainCanvas.avatarImage : MainCanvas.getImage(item.tagId);
                  if(icon!=null){
                     // Images are scaled only when their height differs from chatIconHeight. A wrong
                     // width at the right height is drawn as is.
                     if(icon.getHeight()!=MainCanvas.chatIconHeight){
                        icon=AppUtil.scaleImage(icon,MainCanvas.chatIconWidth,MainCanvas.chatIconHeight);
                     }
                     g.drawImage(icon,contentX,topY,Graphics.TOP|Graphics.LEFT);
                  }else{
                     g.setColor( AppUtil.getItemValue(70));
                     g.setStrokeStyle(Graphics.DOTTED);
                     g.drawRect(contentX, topY, MainCanvas.chatIconWidth, MainCanvas.chatIconHeight);
                     g.setStrokeStyle(Graphics.SOLID);
                     owner.requestImage(item.tagId);
                  }
               }
            contentX += MainCanvas.chatIconWidth + 4;
         } else {
            topY = topY - lineGap;
            nextY = topY - 1;
         }
      } else {
         // Downward: topY stays at yPos and nextY is placed below the line.
         if(item.tagged == true){
            if (item.tagId.equals("-2") == true) {
               // The second line of a multi-line icon message is pulled back up under the icon's
               // first text row, undoing the full icon height the icon line returned. Example: an
               // icon line at 24 with chatIconHeight 32 returns 57; with lineGap 14 this line
               // moves up 18 to 39 and returns 54. As the first line of a paint there is nothing
               // above to undo.
               if(lineNumber != 1 && item.pageNumber == 2)
                  topY = topY - (MainCanvas.chatIconHeight - lineGap);

                  nextY = topY + lineGap + 1;
            } else {
               icon = (item.tagId.equals("0") && MainCanvas.avatarImage != null)?MainCanvas.avatarImage : MainCanvas.getImage(item.tagId);
               if(icon!=null){
                  if(icon.getHeight()!=MainCanvas.chatIconHeight){
                     icon=AppUtil.scaleImage(icon,MainCanvas.chatIconWidth,MainCanvas.chatIconHeight);
                  }
                  g.drawImage(icon,contentX,topY,Graphics.TOP|Graphics.LEFT);
               }else{
                  g.setColor( AppUtil.getItemValue(70));
                  g.setStrokeStyle(Graphics.DOTTED);
                  g.drawRect(contentX, topY, MainCanvas.chatIconWidth, MainCanvas.chatIconHeight);
                  g.setStrokeStyle(Graphics.SOLID);
                  owner.requestImage(item.tagId);
               }
               nextY = topY + MainCanvas.chatIconHeight + 1;
            }

            contentX+=MainCanvas.chatIconWidth+4;
         } else {
            nextY = topY + lineGap + 1;
         }                             
      }
    // Text starts at topY, right of the icon column when there is one.
    int textY=topY;
    
    int textX=contentX;
    String content=item.text;
    ThemeSettings styleRef = resolveStyle();
    // Each outer pass takes one colour run. Without a ¤ the rest is one run in style colour 6.
    // Otherwise the run lies between the second and third ¤, and the number between the first two
    // sets the colour. Characters before the first ¤ are not drawn.
    do{
        int firstMark=-1, secondMark=-1, thirdMark=-1;
     
    g.setColor(AppUtil.getStyleColor(6,styleRef));
    String segment;
    
    if ((firstMark = content.indexOf("\u00a4")) < 0) {
                    
                segment = content.substring(0, content.length());           
                content = "";
            } else {
                secondMark = content.indexOf("\u00a4", firstMark + 1);
                thirdMark = content.indexOf("\u00a4", secondMark + 1);
            
                try {
                      g.setColor(Integer.parseInt(content.substring(firstMark + 1, secondMark))); //color
                } catch (Exception e) {
                } //bad color value is ignored

                segment = content.substring(secondMark + 1, thirdMark);
                content = content.substring(thirdMark + 1);
            }
          
            //cards whose frame was already advanced in this segment
            Hashtable advancedCards = new Hashtable();
            // Walks one run. A leading ∫ draws a dotted rule from textX to the right edge. Plain
            // text is drawn up to the next ± pair, and the key between the pair is drawn as a
            // card. The rest loops until the run is used up or has no more ± marks.
            do{
                firstMark=-1;
                secondMark=-1;
                int ruleIndex=-1;
                if((ruleIndex=segment.indexOf("\u222b"))==0){
                    segment=segment.substring(1,segment.length());

                    int start = textX ;
                    int savedColor = g.getColor();//restore later

                    int savedStroke=g.getStrokeStyle();                         
                    g.setColor(AppUtil.getStyleColor(7, styleRef));
                    g.setStrokeStyle(Graphics.DOTTED);
                    g.drawLine(start, (textY+1), MainCanvas.contentWidth - 2, textY);
                    g.setColor(savedColor);//restore
                    g.setStrokeStyle(savedStroke);
                }//rule line
                if ((firstMark = segment.indexOf("\u00b1")) < 0) {
                g.drawString(segment,textX,textY,Graphics.LEFT|Graphics.TOP);
              
                textX += MainCanvas.font.stringWidth(segment);
              
            } else {                
                secondMark = segment.indexOf("\u00b1", firstMark + 1);
                String cardKey = segment.substring(firstMark + 1, secondMark);
                if (firstMark > 0) {
                    g.drawString(segment.substring(0, firstMark), textX, textY, Graphics.LEFT | Graphics.TOP);
                    textX += MainCanvas.font.stringWidth(segment.substring(0, firstMark));
                }

            // Cards render as images only when owner.emoticonImages is 1. Otherwise the key is shown
            // as plain text.
            if (owner.emoticonImages == 1) {                    
                    // A key absent from owner.cards is resolved through owner.findCard; a key
                    // present there holds either the Card itself or another key.
                    Card card = null;
                    if (owner.cards.containsKey(cardKey) == false) {
                        card = owner.findCard(cardKey);
                    } else
                    if (owner.cards.get(cardKey) instanceof Card) {
                        card = (Card)owner.cards.get(cardKey);
                    } else {
                        // An cards value that is not a Card is treated as another key and
                        // followed one step only. If that second lookup isn't a Card either, card
                        // stays null.
                        cardKey = ((owner.cards.get(cardKey).toString()));
                        if (owner.cards.get(cardKey) instanceof Card)
                            card = (Card)owner.cards.get(cardKey);
                    }//the key maps to another key

                    if (card == null) {
                        int oldColor = g.getColor();
                        int oldStyle = g.getStrokeStyle();
                        g.setColor(AppUtil.getItemValue(113));
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawRect(textX, textY, MainCanvas.emoticonSize, MainCanvas.emoticonSize);

                        g.setColor(oldColor);
                        g.setStrokeStyle(oldStyle);
                        textX += MainCanvas.emoticonSize;

                        // cardRequestAllowed is set true at the start of each paint, so at most one missing
                        // card is requested per paint.
                        if(cardRequestAllowed){
                          cardRequestAllowed=false;
                          owner.requestEmoticons(cardKey, 1);
                        }
                    } else {
                        // Kind 3 cards animate. frames[offset] is drawn while offset is below the
                        // last index; then the last frame is held while offset climbs past
                        // frames.length + 2 and wraps to 0. With 4 frames, offsets 0 to 2 show
                        // frames 0 to 2, and the last frame is drawn four times before frame 0
                        // returns. advancedCards allows one step per card title per run, but each
                        // further run or line showing the card steps it again.
                        if (card.kind == 3) {
                            if ((card.offset + 1) < card.frames.length) {
                                g.drawImage(card.frames[card.offset], textX, textY, Graphics.LEFT | Graphics.TOP);

                                if (!advancedCards.containsKey(card.title)) {
                                    card.offset += 1;
                                    advancedCards.put(card.title, "");
                                }
                            }else{
                                if (!advancedCards.containsKey(card.title)) {
                                    card.offset += 1;
                                    advancedCards.put(card.title, "");
                                }
                                if(card.offset>(card.frames.length+2))
                                    card.offset=0;

                                  g.drawImage(card.frames[card.frames.length - 1], textX, textY, Graphics.LEFT | Graphics.TOP);
                                }

                                // The first animated card drawn sets the shared animating flag and wakes
                                // the owner, presumably so repaints keep coming. Setting it again
                                // is skipped until something clears the flag.
                                if (MainCanvas.animating == false) {
                                    MainCanvas.animating = true;
                                    owner.wakeUp();
                                }
                                textX += MainCanvas.emoticonSize;
                         } else {
                            // Other cards draw their thumbnail, or a dotted box of emoticonSize
                            // when it is null; unlike a missing card, this requests nothing.
                            if (card.thumbnail != null) {
                                g.drawImage(card.thumbnail, textX, textY, Graphics.LEFT | Graphics.TOP);

                                textX += MainCanvas.emoticonSize;
                            } else {
                               int oldColor = g.getColor();
                               int oldStyle = g.getStrokeStyle();
                               g.setColor(AppUtil.getItemValue(113));
                               g.setStrokeStyle(Graphics.DOTTED);
                               g.drawRect(textX, textY, MainCanvas.emoticonSize, MainCanvas.emoticonSize);

                               g.setColor(oldColor);
                               g.setStrokeStyle(oldStyle);
                               textX += MainCanvas.emoticonSize;
                            }
                         }
                    }
            } else {
                //show the key as text
                g.drawString(cardKey, textX, textY, Graphics.LEFT | Graphics.TOP);
                textX += MainCanvas.font.stringWidth(cardKey);
                }

                // Continues after the closing ±; an empty remainder falls through to the break.
                segment = segment.substring(secondMark + 1, segment.length());
                if(segment.length() > 0){
                    continue;
                }
              }
            break;
         }while(true);
    }while(content.length()>0);

      // nextY was fixed before any text was drawn, so long text never moves the next line down.
      return nextY;
   }

   public final String getTitle(){
      return ((entry != null) ? entry.name : null);
   }

   public final String getSubtitle(){
      return ((entry != null) ? entry.title : null);
   }

   public final int getState(){
      return state;
   }

   public final int getEntryId(){
      return ((entry != null) ? entry.contactId : -1);
   }

   public final String getEntryName(){
      return ((entry != null) ? entry.url : null);
   }

   /**
    * Reads the entry attribute keyed by fid as a decimal string; null when there is no entry.
    */
   public final String getValue(int fid){
      return ((entry != null) ? entry.getAttribute(String.valueOf(fid)) : null);
   }

   /**
    * Field 1 compares title with the entry's url. Any other field is mapped through
    * MainCanvas.codeForId, and an unmapped id (-1) or an absent attribute yields false. The
    * comparison is exact and case-sensitive.
    */
   public final boolean matches(int fid, String title){
      if(entry == null || title == null)
         return false;

      switch(fid){
         case 1:
            if(entry.url != null)
               return title.equals(entry.url);
            else
               return false;
         default:
            fid = MainCanvas.codeForId(fid);
            if(fid != -1 && entry.getAttribute(String.valueOf(fid)) != null)
               return title.equals(entry.getAttribute(String.valueOf(fid)));
            else
               return false;
      }
   }

   public final int getKind(){
      return kind;
   }

   /**
    * Kind 1 gives the entry url. Other kinds read the attribute under codeForId(kind), without the
    * -1 check that matches makes.
    */
   public final String getDisplayText(){
      switch(kind){
         case 1:
            return getEntryName();
         default:
         {
            int code = MainCanvas.codeForId(kind);
            if(entry != null)
               return entry.getAttribute(String.valueOf(code));
            else
               return null;
         }
      }
   }

   /**
    * Formats one message into wrapped display lines and appends them. Returns false when the call
    * is queued, or when a highlight word matched a kind 2 card (vibrate) or a kind 4 card (sound
    * played).
    */
   public final synchronized boolean addEntry(int colorIndex, String sender, String message, String highlightWords,
         short status, int nameColor, int textColor, String name, boolean showIcon, String iconId, int tapUID){
      // Nested lock on the monitor the synchronized method already holds; reentrant.
      synchronized(this){
         //queue the call while in state 3 and not locked
         if((this.state==3)&&locked==false){
            // PendingCall keeps this list and the arguments; nothing is formatted or stored in
            // lines.
            PendingCall call=new PendingCall(this,colorIndex, sender, message, highlightWords, status, nameColor, textColor, name, showIcon, iconId, tapUID);
            pending.addElement(call);
            return false;
         }
         ThemeSettings styleRef = resolveStyle();
         boolean result = true;
         // A new message rearms the idle reminder in paint.
         reminderSent = false;
         // When owner.emoticonImages is 0, highlight words are dropped entirely.
         if(owner.emoticonImages == 0)
            highlightWords = null;

         // An explicit textColor wins. Status 6 uses style colour 5 and also drops the icon and
         // the sender prefix. Otherwise the alternate style colour for colorIndex is used.
         int bodyColor;
         if (textColor != -1)
            bodyColor = textColor;
         else if (status == 6){
            bodyColor = AppUtil.getStyleColor(5, styleRef);
            iconId = "-1";
            sender = null;
         }
         else
            bodyColor = AppUtil.getAltStyleColor(colorIndex, styleRef);

         // Without owner activity no icon is shown. A null iconId means the avatar ("0").
         if (!owner.chatIcons)
            iconId = "-1";
         if(iconId == null)
            iconId = "0";

         // These are reference comparisons. They match the "0" and "-1" literals assigned above
         // and equal compile-time constants, but not equal strings built at run time, which leave
         // showIcon as passed.
         if(iconId == "0")
            showIcon = true;
         else if(iconId == "-1")
            showIcon = false;

         String origin = message.trim();
         int lineWidth = 0;
         int wordStart = 0;
         int textStart = 0;
         Vector terms = new Vector();
         words = new Vector();

         //markup characters in the text become spaces
         origin = origin.replace('\u00a4', ' ')
                        .replace('\u00b1', ' ')
                        .replace('\u03a9', ' ')
                        .replace('\u00b5', ' ')
                        .replace('\u2663', ' ')
                        .replace('\u25b2', ' ')
                        .replace('\u222b', ' ');

         String markers = "";
         // With a sender, origin becomes [name]¤colour¤sender: ¤message, optionally preceded by
         // µiconIdµ. The sender is shortened to half the content width, or 12 pixels less when a
         // name is given.
         if (sender != null){
            String itemName;

            if(name != null && name.equals("-1") == false)
               itemName = AppUtil.ellipsize(sender,(contentWidth-12)/2,MainCanvas.graphics)+ ": ";
            else
               itemName = AppUtil.ellipsize(sender,contentWidth/2,MainCanvas.graphics)+ ": ";

            // Three ¤ marks whose width, padWidth, the first wrapped line may use beyond the
            // limit. Without a sender, markers stays empty.
            markers = "\u00a4\u00a4\u00a4";
            int plainLength = origin.length();
            if(name != null && name.equals("-1") == false)
               origin = new StringBuffer(name).append("\u00a4")
                  .append((nameColor != -1) ? nameColor : AppUtil.getStyleColor(colorIndex, styleRef))
                  .append("\u00a4").append(itemName).append("\u00a4").append(origin).toString();
            else
               origin = new StringBuffer("\u00a4")
                  .append((nameColor != -1) ? nameColor : AppUtil.getStyleColor(colorIndex, styleRef))
                  .append("\u00a4").append(itemName).append("\u00a4").append(origin).toString();

            // prefixLength counts the characters added in front of the message, plus two when a
            // name is given; textStart also counts the icon tag. Wrapping thus begins at the
            // message body, while lineStart 0 keeps the prefix on the first line. Example:
            // ¤255¤ab: ¤ before hello gives prefixLength 10.
            int prefixLength;
            if(name != null && name.equals("-1") == false)
               prefixLength = origin.length() - plainLength + 2;
            else
               prefixLength = origin.length() - plainLength;

            int taggedLength = origin.length();
            if(showIcon)
               origin = new StringBuffer("\u00b5").append(iconId).append("\u00b5").append(origin).toString();

            if(iconId != null)
               textStart = origin.length() - taggedLength + prefixLength;
            else
               textStart = prefixLength;

            // Start width of the first line: the sender label, plus 12 with a name, plus the icon
            // width with an icon. The colour digits and marks are not counted.
            if(name != null && name.equals("-1") == false)
               lineWidth = MainCanvas.font.stringWidth(itemName) + 12;
            else
               lineWidth = MainCanvas.font.stringWidth(itemName);
            if(showIcon)
               lineWidth += MainCanvas.chatIconWidth;
         }

         if(highlightWords != null && highlightWords.length() > 0){
            String highlight = highlightWords.toLowerCase().trim();
            boolean last = false;
            int spaceIndex;
            // Splits the lowercased highlightWords argument on spaces into words. An empty word between
            // double spaces is kept as "", but is not marked below.
            do{
               String term;
               if((spaceIndex = highlight.indexOf(" ", wordStart)) > 0){
                  term = highlight.substring(wordStart, spaceIndex);
                  words.addElement(term);
                  terms.addElement(term);
               }else{
                  term = highlight.substring(wordStart, highlight.length());
                  terms.addElement(term);
                  words.addElement(term);
                  last = true;
               }
               String lower = term.toLowerCase();
               Card card = owner.findCard(lower.toLowerCase());
               // Each word is looked up as a card. Every kind 2 match vibrates for 500 ms and
               // every kind 4 match plays its sound, and either makes the call return false. The
               // lines are still added.
               if(card != null && card.kind == 2){
                  owner.vibrate(500);
                  result = false;
               }else if(card != null && card.kind == 4){
                  owner.playSound(card.soundData, "");
                  result = false;
               }
               if(last)
                  break;
               wordStart = spaceIndex + 1;
            }while(spaceIndex > 0);

            //mark each occurrence of the words in the text
            for (int i = 0; i < origin.length(); i++) {
               for (int j = 0; j < terms.size(); j++) {
                  String term = terms.elementAt(j).toString();
                  // At each position, the first word in list order that matches case-insensitively
                  // is wrapped in ± using the lowercased word, and the scan skips past it.
                  // Example: the word hi on Hi there gives ±hi± there.
                  if (term.length() > 0 && origin.toLowerCase().startsWith(term, i)) {
                     origin = new StringBuffer(origin.substring(0, i))
                        .append("\u00b1")
                        .append(term)
                        .append("\u00b1")
                        .append(origin.substring(i + term.length(), origin.length())).toString();
                     i += term.length();
                     break;
                  }
               }
            }
         }

         //split the text into lines that fit the width
         int pos = textStart;
         int lineStart = 0;
         int nextSpace = origin.indexOf(" ", pos);
         int nextTag = origin.indexOf("\u00b1", pos);
         int colorStart = pos;
         int length = origin.length();
         String ruleMark = "";
         if(showIcon)
            ruleMark = "\u00b5-2\u00b5";
         Vector wrappedLines = new Vector();
         int padWidth = MainCanvas.font.stringWidth(markers);
         while(pos < length){
            // breakKind says what ends the next token: 0 a space, 1 a ±-marked word, 2 the end of
            // the text.
            int breakKind;
            if(nextSpace < 0){
               if(nextTag >= 0)
                  breakKind = 1;
               else
                  breakKind = 2;
            }else if(nextTag < 0){
               breakKind = 0;
            }else if(nextSpace > nextTag){
               breakKind = 1;
            }else if(nextTag > nextSpace){
               breakKind = 0;
            }else{
               breakKind = 2;
            }
            // Lines wrap at iconWrapWidth when an icon is shown; the first line may use padWidth
            // more.
            int limit = wrapWidth;
            if(showIcon)
               limit = iconWrapWidth;
            int tokenEnd = breakKind == 0 ? nextSpace : breakKind == 1 ? nextTag : origin.length();
            if(pos < tokenEnd){
               String token = origin.substring(pos, tokenEnd);
               int tokenWidth = MainCanvas.font.stringWidth(token);
               // Example: limit 100, lineWidth 74 and a 35-pixel word. 109 exceeds the limit but
               // 35 fits on a line, so the text up to pos (ending in the space) is emitted and the
               // word opens the next line with width 35.
               if(lineWidth + tokenWidth <= limit){
                  lineWidth += tokenWidth;
                  pos = tokenEnd;
               }else if(tokenWidth <= (wrappedLines.size() == 0 ? limit + padWidth : limit)){
                  // When bodyColor is set, each emitted line wraps its body in "¤bodyColor¤…¤". Text
                  // before colorStart, the name prefix on the first line, stays outside so it
                  // keeps its own colour.
                  if(bodyColor != -1){
                     if(colorStart == 0){
                        wrappedLines.addElement(new StringBuffer("\u00a4").append(bodyColor).append("\u00a4")
                              .append(origin.substring(lineStart, pos)).append("\u00a4").toString());
                     }else{
                        wrappedLines.addElement(new StringBuffer(origin.substring(lineStart, colorStart))
                              .append("\u00a4").append(bodyColor).append("\u00a4").append(origin.substring(colorStart, pos))
                              .append("\u00a4").toString());
                     }
                     colorStart = pos;
                  }else{
                     wrappedLines.addElement(origin.substring(lineStart, pos));
                  }
                  lineStart = pos;
                  pos = tokenEnd;
                  lineWidth = tokenWidth;
               }else{
                  //the word is wider than a line: break it up
                  if((wrappedLines.size() == 0 ? limit + padWidth : limit) < lineWidth){
                     if(bodyColor != -1){
                        if(colorStart == 0){
                           wrappedLines.addElement(new StringBuffer("\u00a4").append(bodyColor).append("\u00a4")
                                 .append(origin.substring(lineStart, pos)).append("\u00a4").toString());
                        }else{
                           wrappedLines.addElement(new StringBuffer(origin.substring(lineStart, colorStart))
                                 .append("\u00a4").append(bodyColor).append("\u00a4").append(origin.substring(colorStart, pos))
                                 .append("\u00a4").toString());
                        }
                        colorStart = pos;
                     }else{
                        wrappedLines.addElement(origin.substring(lineStart, pos));
                     }
                     lineStart = pos;
                     lineWidth = 0;
                  }
                  do{
                     int cut = AppUtil.fitCharCount(origin.substring(pos, tokenEnd),
                           (wrappedLines.size() == 0 ? limit + padWidth : limit) - lineWidth, MainCanvas.graphics) + pos;
                     if(bodyColor != -1){
                        if(colorStart == 0){
                           wrappedLines.addElement(new StringBuffer("\u00a4").append(bodyColor).append("\u00a4")
                                 .append(origin.substring(lineStart, cut)).append("\u00a4").toString());
                        }else{
                           wrappedLines.addElement(new StringBuffer(origin.substring(lineStart, colorStart))
                                 .append("\u00a4").append(bodyColor).append("\u00a4")
                                 .append(origin.substring(colorStart, cut)).append("\u00a4").toString());
                        }
                        colorStart = cut;
                     }else{
                        wrappedLines.addElement(origin.substring(lineStart, cut));
                     }
                     lineStart = cut;
                     pos = cut;
                     lineWidth = 0;
                  }while(MainCanvas.font.stringWidth(origin.substring(pos, tokenEnd))
                        > (wrappedLines.size() == 0 ? limit + padWidth : limit));
                  lineWidth = MainCanvas.font.stringWidth(origin.substring(pos, tokenEnd));
                  lineStart = pos;
                  pos = tokenEnd;
               }
            }
            // A marked word counts as one emoticon plus 1 pixel whatever its text; if that doesn't
            // fit, the line is emitted before it. pos then skips past the closing ±.
            if(breakKind == 1){
               //a marked word takes the room of one icon
               if(lineWidth + MainCanvas.emoticonSize + 1 < (wrappedLines.size() == 0 ? limit + padWidth : limit)){
                  lineWidth += MainCanvas.emoticonSize + 1;
               }else{
                  if(bodyColor != -1){
                     if(colorStart == 0){
                        wrappedLines.addElement(new StringBuffer("\u00a4").append(bodyColor).append("\u00a4")
                              .append(origin.substring(lineStart, pos)).append("\u00a4").toString());
                     }else{
                        wrappedLines.addElement(new StringBuffer(origin.substring(lineStart, colorStart))
                              .append("\u00a4").append(bodyColor).append("\u00a4").append(origin.substring(colorStart, pos))
                              .append("\u00a4").toString());
                     }
                     colorStart = pos;
                  }else{
                     wrappedLines.addElement(origin.substring(lineStart, pos));
                  }
                  lineStart = pos;
                  lineWidth = MainCanvas.emoticonSize + 1;
               }
               pos = origin.indexOf("\u00b1", tokenEnd + 1) + 1;
            }else if(breakKind == 0){
               // A space costs spaceWidth and stays at the end of the current line.
               lineWidth += MainCanvas.spaceWidth;
               pos++;
            }
            // While text remains after a space or a marked word, the next boundaries are found and
            // the loop repeats. Otherwise everything from lineStart is emitted as the last line.
            if(breakKind != 2 && pos < origin.length()){
               nextSpace = origin.indexOf(" ", pos);
               nextTag = origin.indexOf("\u00b1", pos);
               continue;
            }
            if(bodyColor != -1){
               if(colorStart == 0){
                  wrappedLines.addElement(new StringBuffer("\u00a4").append(bodyColor).append("\u00a4")
                        .append(origin.substring(lineStart, origin.length())).append("\u00a4").toString());
               }else{
                  wrappedLines.addElement(new StringBuffer(origin.substring(lineStart, colorStart)).append("\u00a4")
                        .append(bodyColor).append("\u00a4").append(origin.substring(colorStart, origin.length()))
                        .append("\u00a4").toString());
               }
            }else{
               wrappedLines.addElement(origin.substring(lineStart, origin.length()));
            }
            break;
         }

         // Continuation lines get ruleMark in front, the µ-2µ tag when an icon is shown.
         addLines(ruleMark, wrappedLines);
         // Recorded after the lines are added; paint measures the idle reminder from here.
         lastUpdate = System.currentTimeMillis(); 
         timestamp= Calendar.getInstance();  

         return result;
      }
   }//add
   /**
    * Each line after the first gets hang in front, and for messages of two or more lines every
    * line also gets a ▲k/n▲ counter before that. Example with three lines and hang µ-2µ: ▲1/3▲…,
    * ▲2/3▲µ-2µ…, ▲3/3▲µ-2µ….
    */
   private synchronized void addLines(String hang, Vector wrappedLines){      
         for(int k = 0; k < wrappedLines.size(); k++){
            String newLine = (String)wrappedLines.elementAt(k);

            if(k + 1 > 1)
               newLine = hang + newLine;

           
            if(wrappedLines.size() > 1)
               newLine = "\u25b2" + (k + 1) + "/" + wrappedLines.size() +
"\u25b2" + newLine;

            lines.addElement(newLine);

            // Past 50 lines the oldest is dropped. With anchor 0 the view resets to the top state.
            // Otherwise a selected strictly inside the list moves down by one, so it keeps
            // pointing at the same line.
            if(lines.size() > 50){                  
               lines.removeElementAt(0);

               if(anchor == 0)//top
                  setScrollState((byte) 2);
               else
                  if((selected > 0) && (selected < (lines.size() - 1)))
                     selected -= 1;
            }

            // While the view follows the newest line, each added line moves selected onto it.
            if(scrollState == 1)
               selected = lines.size() - 1;
         }
   }
   /**
    * Appends one ready-made line, as used for the reminder, with the same 50-line cap but without
    * the anchor reset of addLines.
    */
   private synchronized void addLine(int aType, String title, String line){

       lines.addElement(line);
         //remove older if need be
         if(lines.size() > 50){
            lines.removeElementAt(0);

            if((selected > 0) && (selected < (lines.size() - 1)))
               selected -= 1;
         }

         if(scrollState == 1)
            selected = lines.size() - 1;
   }//regular addLine(,,)

   public final boolean scrollUp() {
      synchronized(this) {
              if (!ready) {
                 return false;
              }
               if (mode == 1) {
                      mode = 0;
                      selected = anchor;
               } else {
                  if(selected == 0)
                           return false;
                      selected -= 1;
               }
               if(selected < 0)
                        selected = 0;
         updateScrollState();
         return true;
        }
   }

   /**
    * Mode 0 turns into mode 1 ending at anchor, the line cut by the bottom edge, clamped when
    * anchor is one past the end. In mode 1 it steps one line forward and refuses at the last line.
    */
   public final boolean scrollDown() {
      synchronized(this) {
              if(!ready)
                 return false;

              if(mode == 0) {
                  mode = 1;
                  selected = anchor;
              } else {
                 if(selected == lines.size()-1)
                     return false;
                  selected += 1;
               }
          if(selected > lines.size() - 1)           
             selected = lines.size() - 1;
                        
         updateScrollState();
         return true;
        }
   }

   /**
    * In mode 0, anchor - selected is how many lines the last paint covered, so stepping back by
    * that much moves one page. Example: selected 20 and anchor 27 give 13; results below 0 clamp
    * to 0.
    */
   public final boolean pageUp() {
      synchronized(this) {
              if(!ready)
                 return false;
                               

               if(mode == 1) {
                  mode = 0;
                  selected = anchor;

              } else {
                  if (selected == 0) {
                     return false;
                  }
                  selected = selected-(anchor-selected);
               }
             if(selected < 0)
             selected = 0;

         updateScrollState();
         return true;
        }
   }

   public final boolean pageDown() {
      synchronized(this) {        
         if(!ready)
            return false;
               int free;
               String nextLine;
         // Mode 0 turns into mode 1 at anchor, as in scrollDown.
         if(mode==0){
               mode = 1;
               selected=anchor;
              }else{            
                 if(selected == lines.size()-1){                    
                     return false;
                  }
                 // Advances selected by as many following lines as fit in contentHeight. Icon-row
                 // lines cost chatIconHeight+1, and text lines cost lineGap+1. A page-2 "-2" line
                 // gets back the extra icon height.
                 free=contentHeight;
                 do{                                    
                     if((selected+1)>lines.size()-1){
                        break;
                     }else{
                        nextLine=(String)lines.elementAt(1+selected);
                     
                     TextEntry nextEntry=new TextEntry(this,nextLine);
                     if(nextEntry.tagged==true){
                        if(nextEntry.tagId.equals("-2")){
                           free=(nextEntry.pageNumber!=2)?
                                  free-lineGap-1:free-lineGap-1+(MainCanvas.chatIconHeight-lineGap);
                      }else{
                           free=free-MainCanvas.chatIconHeight-1;
                        }
                  }else{
                     free=free-lineGap-1;
                  }
                     if(free<0){
                        break;
                     }
                     
                     selected=selected+1;
                     if(free==0)
                        break;
                  }
                 }while(true);               
               }
                                           
          if(selected > lines.size() - 1)
             selected = (lines.size() - 1);
                        
         updateScrollState();
         return true;
        }
   }   

   /**
    * Jumps straight to the first line drawn downward; refused until ready.
    */
   public final boolean scrollToTop() {

      synchronized(this) {
         if(!ready)
            return false;

              selected = 0;
              mode = 0;
        scrollState = 2;

         return true;
        }
   }

   /**
    * Jumps to the newest line drawn upward. With scrollState 1, addLines then keeps selected on
    * each new line.
    */
   public final boolean scrollToBottom() {
      synchronized(this) {
              if(!ready)
                 return false;

              selected = lines.size() - 1;
              mode = 1;
              scrollState = 1;
            return true;
        }
   }

   /**
    * Static accessor for the owner canvas of a given list.
    */
   static MainCanvas getOwner(MessageList2 list){
      return list.owner;
   }
    
}//class
