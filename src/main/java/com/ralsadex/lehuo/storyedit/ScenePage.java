/*
 * Holds one scene page: it builds a render entity for the background, for each photo and for each
 * decoration (text when the type is 1), and groups them in lists per EntityLevel. Layout, drawing
 * and hit testing walk those lists in enum order. Layout fits a centred page with a 1:1.62 ratio
 * once, and touch events are shifted by the page edge before reaching entities. Drawing works from
 * a snapshot taken under the map's lock, and the add, remove and reorder steps in this class
 * change the lists under that same lock. getValue and getDraftValue write entity values back into
 * the scene model.
 */
package com.ralsadex.lehuo.storyedit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.storyedit.RenderEntity.EntityLevel;
import com.ralsadex.lehuo.storyedit.RenderEntity.OnClickListener;
import com.ralsadex.lehuo.storyedit.SceneView.OnChangedListener;
import com.ralsadex.lehuo.storyedit.model.EntityBackground;
import com.ralsadex.lehuo.storyedit.model.EntityDecoration;
import com.ralsadex.lehuo.storyedit.model.EntityPhoto;
import com.ralsadex.lehuo.storyedit.model.EntityScene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public final class ScenePage {
    /**
     * The scene model, read to build the entities and rewritten by getValue and getDraftValue.
     */
    private EntityScene mScence;

    /**
     * Page size in pixels, zero until layout. addRenderEntity checks it to decide whether a new
     * entity can be laid out at once, and the entities divide by it for percentages.
     */
    protected int mWidth;
    protected int mHeight;

    /**
     * Offset of the page inside the view, subtracted from every incoming event so that entities
     * see page coordinates.
     */
    private int mEdgeX;
    private int mEdgeY;
    /**
     * Once set, later layout calls are ignored even if the view size changes.
     */
    private boolean mLayouted;
    /**
     * The selected entity. The gesture methods call it without a null check, so they need
     * isFocused to be true.
     */
    private RenderEntity mCurrentRenderEntity;
    /**
     * Gets a list for every level in initEntities. It also serves as the lock for list changes and
     * for taking the draw snapshot.
     */
    private HashMap<RenderEntity.EntityLevel, LinkedList<RenderEntity>> mRenderEntities = new HashMap<RenderEntity.EntityLevel, LinkedList<RenderEntity>>();
    /**
     * Reused snapshot of all entities in draw order; it is refilled on every draw.
     */
    private LinkedList<RenderEntity> mRenderEntitiesCopy = new LinkedList<RenderEntity>();
    private OnClickListener mListener;
    private RectF mClipRect;
    private Context context;
    private RectF mRectDeleteDst;
    private Bitmap mDeleteBtn;
    private Rect mRectDeleteSrc;
    protected OnChangedListener mChangedListener;

    public ScenePage(Context context, EntityScene scence) {
        mScence = scence;
        this.context = context;

        initEntities(context);

        // The delete button bitmap is decoded once, and its full bounds are the source rect.
        mDeleteBtn = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.delete_page);
        mRectDeleteSrc = new Rect(0, 0, mDeleteBtn.getWidth(),
                mDeleteBtn.getHeight());
    }

    private void initEntities(Context context) {
        // Creating an empty list for each level first means that later get calls by level never
        // return null.
        EntityLevel[] entityLevels = RenderEntity.EntityLevel.values();
        for (EntityLevel entityLevel : entityLevels) {
            mRenderEntities
                    .put(entityLevel, new LinkedList<RenderEntity>());
        }

        RenderEntity renderEntity = new RenderBackground(context,
                mScence.getBackground());
        addRenderEntity(renderEntity);

        for (EntityPhoto photo : mScence.getImage()) {
            RenderEntity render = new RenderPhoto(context, photo);
            addRenderEntity(render);
        }

        for (EntityDecoration decoration : mScence.getDecoration()) {
            if (decoration.getType() == 1) {
                RenderEntity render = new RenderText(context, decoration);
                addRenderEntity(render);
            } else {
                RenderEntity render = new RenderDecoration(context, decoration);
                addRenderEntity(render);
            }
        }
    }

    protected void release() {
        EntityLevel[] entityLevels = RenderEntity.EntityLevel.values();
        for (EntityLevel entityLevel : entityLevels) {
            LinkedList<RenderEntity> list = mRenderEntities.get(entityLevel);
            for (RenderEntity renderEntity : list) {
                renderEntity.release();
            }
        }
    }

    protected void load() {
        EntityLevel[] entityLevels = RenderEntity.EntityLevel.values();
        for (EntityLevel entityLevel : entityLevels) {
            LinkedList<RenderEntity> list = mRenderEntities.get(entityLevel);
            for (RenderEntity renderEntity : list) {
                renderEntity.load();
            }
        }
    }

    /**
     * Example: a 1080x1920 view has a ratio of 1.78, which is not below 1.62, so the width is
     * 1080, the height is 1749 and mEdgeY is 85. A 1080x1500 view gives a height of 1500, a width
     * of 925 and an mEdgeX of 77.
     */
    protected void layout(int width, int height) {
        if (!mLayouted) {
            // Fit a page with a 1:1.62 aspect ratio inside the view
            float radio = (float)height/width;
            if(1.62f > radio){
                mHeight = height;
                mWidth = (int) (mHeight/1.62f);
            }else {
                mWidth = width;
                mHeight = (int) (mWidth*1.62f);
            }

            mEdgeX = (width - mWidth) / 2;
            mEdgeY = (height - mHeight) / 2;

            mClipRect = new RectF(mEdgeX, mEdgeY, mEdgeX + mWidth, mEdgeY
                    + mHeight);

            Resources resources = context.getResources();

            // A 23 dp square at the page's top-right corner; it is in page coordinates because
            // draw translates the canvas first.
            float delteSize = SceneUtil.getPixelsFromDp(23f, resources);
            mRectDeleteDst = new RectF(mWidth - delteSize, 0, mWidth, delteSize);

            // start to layout
            EntityLevel[] entityLevels = RenderEntity.EntityLevel.values();

            for (EntityLevel entityLevel : entityLevels) {
                LinkedList<RenderEntity> list = mRenderEntities.get(entityLevel);
                for (RenderEntity renderEntity : list) {
                    renderEntity.layout(mWidth, mHeight);
                }
            }

            mLayouted = true;
        }
    }

    protected void draw(Canvas canvas) {
        canvas.save();
        // Clipping and translating lets entities draw in page coordinates without showing outside
        // the page.
        canvas.clipRect(mClipRect);
        canvas.translate(mClipRect.left, mClipRect.top);

        // The snapshot lets the loop run without holding the lock while the lists are changed
        // elsewhere.
        copyEntities();

        for (RenderEntity renderEntity : mRenderEntitiesCopy) {
            // An exception from one entity is printed so that the remaining entities still draw.
            try {
                renderEntity.draw(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The selection outline is drawn over every entity, and the delete button is drawn last,
        // on top.
        if (mCurrentRenderEntity != null) {
            mCurrentRenderEntity.drawSelect(canvas);
        }
        canvas.drawBitmap(mDeleteBtn, mRectDeleteSrc, mRectDeleteDst, null);
        canvas.restore();
    }

    private void copyEntities() {
        synchronized (mRenderEntities) {
            mRenderEntitiesCopy.clear();
            EntityLevel[] entityLevels = RenderEntity.EntityLevel.values();
            for (EntityLevel entityLevel : entityLevels) {
                LinkedList<RenderEntity> list = mRenderEntities.get(entityLevel);
                for (RenderEntity renderEntity : list) {
                    mRenderEntitiesCopy.add(renderEntity);
                }
            }
        }
    }

    /**
     * Only entities with no listener of their own get this one.
     */
    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;

        EntityLevel[] entityLevels = RenderEntity.EntityLevel.values();
        for (EntityLevel entityLevel : entityLevels) {
            LinkedList<RenderEntity> list = mRenderEntities.get(entityLevel);
            for (RenderEntity renderEntity : list) {
                if (renderEntity.getOnclickListener() == null) {
                    renderEntity.setOnclickListener(listener);
                }
            }
        }
    }

    /**
     * Returns false only for null. If the page is already laid out, the new entity is laid out and
     * loaded now; otherwise layout will handle it later.
     */
    public boolean addRenderEntity(RenderEntity renderEntity) {
        boolean result = false;
        if (renderEntity != null) {
            result = true;
            renderEntity.setParent(this);
            if (renderEntity.getOnclickListener() == null) {
                renderEntity.setOnclickListener(mListener);
            }
            LinkedList<RenderEntity> entities = mRenderEntities
                    .get(renderEntity.getLevel());
            synchronized (mRenderEntities) {
                entities.add(renderEntity);
            }
            if (mWidth != 0 && mHeight != 0) {
                renderEntity.layout(mWidth, mHeight);
                renderEntity.load();
            }

            if (mChangedListener != null) {
                mChangedListener.onDataChanged(true);
            }
        }

        return result;
    }

    public void addRenderEntity(RenderEntity renderEntity,
            boolean selectedAfterAdd) {
        // Moves the selection to the new entity only if the add succeeded.
        if (addRenderEntity(renderEntity) && selectedAfterAdd) {
            if (mCurrentRenderEntity != null) {
                mCurrentRenderEntity.setSelected(false);
            }
            renderEntity.setSelected(true);
            mCurrentRenderEntity = renderEntity;
        }
    }

    public void removeRenderEntity(RenderEntity renderEntity) {
        if (renderEntity != null) {
            synchronized (mRenderEntities) {
                mRenderEntities.get(renderEntity.getLevel()).remove(renderEntity);
            }
            if (mCurrentRenderEntity == renderEntity) {
                mCurrentRenderEntity = null;
            }
            if (mChangedListener != null) {
                mChangedListener.onDataChanged(true);
            }
        }
    }

    /**
     * removeRenderEntity also notifies the listener, so this path notifies it twice.
     */
    public void removeCurrentRenderEntity() {
        if (mCurrentRenderEntity != null) {
            removeRenderEntity(mCurrentRenderEntity);
            if (mChangedListener != null) {
                mChangedListener.onDataChanged(true);
            }
        }
    }

    protected boolean isFocused() {
        return mCurrentRenderEntity != null;
    }

    protected RenderEntity onClick(MotionEvent event) {

        // Shifts the caller's event in place, and the shift stays after return.
        event.offsetLocation(-mEdgeX, -mEdgeY);
        RenderEntity renderEntity = null;

        // The delete button is checked first; a tap there reports "delete_scene" and leaves the
        // selection unchanged.
        if (mRectDeleteDst.contains(event.getX(), event.getY())) {
            if (mListener != null) {
                mListener.onClick("delete_scene", null);
            }

            renderEntity = mCurrentRenderEntity;
        } else if (mCurrentRenderEntity != null
                && mCurrentRenderEntity.contain(event)
                && mCurrentRenderEntity.onClick(event)) {
            renderEntity = mCurrentRenderEntity;
        } else {
            EntityLevel[] levels = EntityLevel.values();
            // The check runs in reverse of the draw order (higher levels, then the most recently
            // added), so the topmost visible entity wins.
            for (int i = levels.length - 1; i >= 0; i--) {
                LinkedList<RenderEntity> levelEntities = mRenderEntities
                        .get(levels[i]);

                for (int j = levelEntities.size() - 1; j >= 0; j--) {
                    RenderEntity candidate = levelEntities.get(j);
                    if (candidate.isEditable()
                            && candidate.contain(event)) {
                        if (mCurrentRenderEntity != null
                                && mCurrentRenderEntity != candidate) {
                            mCurrentRenderEntity.setSelected(false);
                        }

                        mCurrentRenderEntity = candidate;
                        mCurrentRenderEntity.setSelected(true);

                        // Move the selected entity to the top of its level
                        if (levels[i] != EntityLevel.LEVEL_PHOTO) {
                        	synchronized (mRenderEntities) {
								levelEntities.remove(j);
								levelEntities.add(candidate);
							}
                        }

                        return mCurrentRenderEntity;
                    }
                }
            }

            // A tap that hits no editable entity clears the selection and returns null.
            if (mCurrentRenderEntity != null) {
                mCurrentRenderEntity.setSelected(false);

                renderEntity = null;
                mCurrentRenderEntity = null;
            }
        }

        return renderEntity;
    }

    public void clearSeleteStatus() {
        if (mCurrentRenderEntity != null) {

            mCurrentRenderEntity.setSelected(false);

            mCurrentRenderEntity = null;
        }
    }

    /**
     * Calls the selected entity without a null check.
     */
    protected void onScaleAndRotate(ScaleGestureDetector detector) {
        mCurrentRenderEntity.onScaleAndRotate(detector.getScaleFactor(),
                detector.getRotateFactor());
    }

    protected void onDown(MotionEvent event) {
        event.offsetLocation(-mEdgeX, -mEdgeY);
        mCurrentRenderEntity.onDown(event);
    }

    protected void onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        e1.offsetLocation(-mEdgeX, -mEdgeY);
        e2.offsetLocation(-mEdgeX, -mEdgeY);
        mCurrentRenderEntity.onScroll(e1, e2, distanceX, distanceY);
    }

    /**
     * The background comes from the first LEVEL_BG entry. Photo and decoration lists are rebuilt
     * in list order, so any reordering by onClick shows in the result, and each text entity writes
     * a PNG here.
     */
    public EntityScene getValue() {
        LinkedList<RenderEntity> list = mRenderEntities
                .get(EntityLevel.LEVEL_BG);
        if (list.size() != 0) {
            mScence.setBackground((EntityBackground) list.get(0).getValue());
        }

        list = mRenderEntities.get(EntityLevel.LEVEL_PHOTO);
        ArrayList<EntityPhoto> photos = new ArrayList<EntityPhoto>();
        for (RenderEntity entity : list) {
            photos.add((EntityPhoto) entity.getValue());
        }
        mScence.setImage(photos);

        list = mRenderEntities.get(EntityLevel.LEVEL_DECORATION);
        ArrayList<EntityDecoration> decorations = new ArrayList<EntityDecoration>();
        for (RenderEntity entity : list) {
            decorations.add((EntityDecoration) entity.getValue());
        }
        mScence.setDecoration(decorations);

        return mScence;
    }
    
    /**
     * Unlike getValue, this leaves out decorations for which isUserAdded is true and stores the
     * live transform rather than exported bitmaps.
     */
    public EntityScene getDraftValue() {
        LinkedList<RenderEntity> list = mRenderEntities
                .get(EntityLevel.LEVEL_BG);
        if (list.size() != 0) {
            mScence.setBackground((EntityBackground) list.get(0).getDraftValue());
        }

        list = mRenderEntities.get(EntityLevel.LEVEL_PHOTO);
        ArrayList<EntityPhoto> photos = new ArrayList<EntityPhoto>();
        for (RenderEntity entity : list) {
            photos.add((EntityPhoto) entity.getDraftValue());
        }
        mScence.setImage(photos);

        list = mRenderEntities.get(EntityLevel.LEVEL_DECORATION);
        ArrayList<EntityDecoration> decorations = new ArrayList<EntityDecoration>();
        for (RenderEntity entity : list) {
        	if(!entity.isUserAdded()){
        		decorations.add((EntityDecoration) entity.getDraftValue());
        	}
            
        }
        mScence.setDecoration(decorations);

        return mScence;
    }

}
