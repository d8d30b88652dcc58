/**
 * Holds labels, names and per-entry arrays for one menu screen. Every label is looked up by
 * index in MainCanvas.levelText.
 */
public final class StageInfo implements GameConstants{
        public String title;
        public int mode;
        public String[] names;
        public int[] entryX;
        public int[] entryY;
        public int[] states;
        public int screenId;
        public String rightLabel;
        public String leftLabel;
        public StageInfo nextScreen;
        public long deadline;
        public int savedSelection;
        /**
         * Leaves every field but states null; states is empty rather than null.
         */
        public StageInfo()
        {
            states = new int[0];
        }
        public StageInfo(int titleIdx, short[] entryTextIds, int rightLabelIdx, int leftLabelIdx, int mode)
        {
            
            String[] entryNames = new String[entryTextIds.length];
            // A single zero-filled array serves as both entryX and entryY, so writing one also
            // changes the other.
            int[] positions = new int[entryTextIds.length];
            int n;
            for(n = 0; n < entryTextIds.length; ++n)
            {
                entryNames[n] = MainCanvas.levelText[entryTextIds[n]];
            }
            init(this,titleIdx,mode,entryNames,positions,positions,0,rightLabelIdx,leftLabelIdx);
        }
        public StageInfo(String text,int rightLabelIdx,int leftLabelIdx)
        {
            // One entry at x 24 and y 20, on screen 3.
            init(this,1,1,new String[]{ text},new int[]{24},new int[]{20},3,rightLabelIdx,leftLabelIdx);
        }
        public StageInfo(int titleIdx, int textIdx, int screenId, int rightLabelIdx, int leftLabelIdx, int x, int y)
        {
            init(this,titleIdx,1,new String[]{MainCanvas.levelText[textIdx]},new int[]{x},new int[]{y},screenId,rightLabelIdx,leftLabelIdx);
            
        }
        public static final void init(StageInfo info,int titleIdx,int mode,String[] names,int[] xs,int[] ys,int screenId,int rightLabelIdx,int leftLabelIdx)
        {
            info.title = MainCanvas.levelText[titleIdx];
            info.mode = mode;
            info.names = names;
            info.entryX = xs;
            info.entryY = ys;
            // states always matches entryY in length and starts at -1 for every entry.
            info.states = new int[info.entryY.length];
            for(int n = 0; n < info.states.length; ++n)
            {
                info.states[n] = -1;
            }
            
            info.screenId = screenId;
            info.rightLabel = MainCanvas.levelText[rightLabelIdx];
            info.leftLabel = MainCanvas.levelText[leftLabelIdx];

        }

}
