/**
 * Holds labels, names and per-entry arrays for one stage. Every label is looked up by index in
 * MainCanvas.levelText.
 */
public final class StageInfo implements GameConstants{
        public String labelA;
        public int mode;
        public String[] names;
        public int[] indices;
        public int[] weights;
        public int[] states;
        public int offset;
        public String labelB;
        public String labelC;
        public StageInfo parent;
        public long duration;
        public int width;
        /**
         * Leaves every field but states null; states is empty rather than null.
         */
        public StageInfo()
        {
            states = new int[0];
        }
        public StageInfo(int labelIdx, short[] levelIds, int param8, int param9, int param5)
        {
            
            String[] title = new String[levelIds.length];
            // A single zero-filled array serves as both indices and weights, so writing one also
            // changes the other.
            int[] ary = new int[levelIds.length];
            int n;
            for(n = 0; n < levelIds.length; ++n)
            {
                title[n] = MainCanvas.levelText[levelIds[n]];
            }
            init(this,labelIdx,param5,title,ary,ary,0,param8,param9);
        }
        public StageInfo(String para1,int para2,int para3)
        {
            // One entry with fixed values 24 and 20 and offset 3.
            init(this,1,1,new String[]{ para1},new int[]{24},new int[]{20},3,para2,para3);
        }
        public StageInfo(int labelIdx, int levelIdx, int para3, int param6, int param7, int param8, int param9)
        {
            init(this,labelIdx,1,new String[]{MainCanvas.levelText[levelIdx]},new int[]{param8},new int[]{param9},para3,param6,param7);
            
        }
        public static final void init(StageInfo info,int labelIdx,int param3,String[] names,int[] param5,int[] param6,int para3,int param8,int param9)
        {
            info.labelA = MainCanvas.levelText[labelIdx];
            info.mode = param3;
            info.names = names;
            info.indices = param5;
            info.weights = param6;
            // states always matches weights in length and starts at -1 for every entry.
            info.states = new int[info.weights.length];
            for(int n = 0; n < info.states.length; ++n)
            {
                info.states[n] = -1;
            }
            
            info.offset = para3;
            info.labelB = MainCanvas.levelText[param8];
            info.labelC = MainCanvas.levelText[param9];

        }

}
