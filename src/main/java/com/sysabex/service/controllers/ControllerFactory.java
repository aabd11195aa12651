/*
 * Turns an integer page type and an optional params map with string keys into a controller and
 * asks the service's view to display it. startPage shows a newly built controller with the flag
 * true, while updatePage shows an existing one again with false. startNewOnFinish first drops the
 * top of the shared navigation stack so that the new page takes its place. Nothing is shown when
 * the service or its view is missing, or when no controller is built for the type.
 */
package com.sysabex.service.controllers;

import com.sysabex.service.UberService;
import com.sysabex.service.utils.UrlScheme;

import java.util.List;
import java.util.Map;

public class ControllerFactory {
    /**
     * Type codes for startPage. Codes 2 and 3 have no case, so they display nothing.
     */
    public static final int LOCK_SCREEN = 0;
    public static final int REQUIREMENTS = 1;
    public static final int USER = 4;
    public static final int POST_ISSUE = 5;
    public static final int EDIT_TEXT = 6;
    public static final int REQUIREMENT = 7;
    public static final int ATTACHMENTS = 8;
    public static final int EDIT_IMAGE = 9;
    public static final int POST_FEEDBACK = 10;

    public static void updatePage(Controller controller) {
        if (controller != null && UberService.instance() != null && UberService.instance().getUberView() != null) {
            UberService.instance().getUberView().displayController(controller, false);
        }
    }

    public static void startNewOnFinish(int newPageType, Map<String, Object> params){
        List<Controller> navigationStack = Controller.getNavigationStack();

        // The last stack entry is removed whatever controller it is. For example, a stack of A
        // then B becomes A before the new page starts.
        if (navigationStack != null && navigationStack.size() > 0){
            navigationStack.remove(navigationStack.size() - 1);
        }

        ControllerFactory.startPage(newPageType, params);
    }

    public static void startPage(int type, Map<String, Object> params) {
        Controller controller = null;

        // There is no default branch, so an unknown type leaves controller null and nothing is
        // displayed.
        switch (type) {
            case LOCK_SCREEN:
                controller = getLockController(params);
                break;
            case REQUIREMENTS:
                controller = new RequirementsController();
                break;
            case POST_ISSUE:
                controller = getPostIssueController(params);
                break;
            case EDIT_TEXT:
                controller = getEditController(params);
                break;
            case REQUIREMENT:
                controller = getRequirementController(params);
                break;
            case USER:
                controller = new UserController();
                break;
            case ATTACHMENTS:
                controller = getAttachmentsController(params);
                break;
            case EDIT_IMAGE:
                controller = getEditImageController(params);
                break;
            case POST_FEEDBACK:
                controller = getPostFeedbackController(params);
                break;
        }

        if (controller != null && UberService.instance() != null && UberService.instance().getUberView() != null) {
            UberService.instance().getUberView().displayController(controller, true);
        }
    }

    private static Controller getEditImageController(Map<String, Object> params) {
        Controller controller = null;

        // Null params give no controller and no page. A params map without a "path" entry passes a
        // null path.
        if (params != null) {
            String path = (String) params.get("path");
            controller = new EditImageController(path);
        }

        return controller;
    }

    private static Controller getPostFeedbackController(Map<String, Object> params) {
        // params is ignored, so every call builds a plain PostFeedbackController.
        return new PostFeedbackController();
    }

    private static Controller getAttachmentsController(Map<String, Object> params) {
        // This no-argument controller is returned when params is null or when a cast fails before
        // the replacement below is built. Flags that are absent default to false.
        AttachmentsController controller = new AttachmentsController();

        try {
            if (params != null) {
                boolean canEdit = false;
                boolean isVideo = false;

                if (params.containsKey("can_edit")) {
                    canEdit = (boolean) params.get("can_edit");
                }

                if (params.containsKey("is_video")) {
                    isVideo = (boolean) params.get("is_video");
                }

                String path = (String) params.get("path");
                controller = new AttachmentsController(path, canEdit);
                controller.setIsVideo(isVideo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return controller;
    }

    private static Controller getLockController(Map<String, Object> params) {
        Controller controller = null;

            try {
                // The empty message is used only when params is null. A map without "error_msg" or
                // "scheme" passes null. A failed cast returns null, so nothing is displayed.
                String errorMsg = "";
                UrlScheme scheme = null;

                if (params != null) {
                    errorMsg = (String) params.get("error_msg");
                    scheme = (UrlScheme) params.get("scheme");
                }

                controller = new LockController(errorMsg, scheme);
            } catch (Exception e) {
                e.printStackTrace();
            }

        return controller;
    }

    private static Controller getPostIssueController(Map<String, Object> params) {
        PostIssueController controller = new PostIssueController();

        if(params == null){
            return controller;
        }

        boolean isVideo = false;

        // is_video decides whether "path" becomes the video or the screenshot path. A cast failure
        // in this builder is not caught.
        if (params.containsKey("is_video")) {
            isVideo = (boolean) params.get("is_video");
        }

        String path = (String) params.get("path");

        if (!isVideo) {
            controller.setScreenShotPath(path);
        } else {
            controller.setVideoPath(path);
        }

        return controller;
    }

    private static Controller getRequirementController(Map<String, Object> params) {
        Controller controller = null;

        try {
            if (params != null && params.containsKey("id")) {
                // The value must be a boxed Long. For example, an Integer id throws
                // ClassCastException, which is caught, and null is returned, so no page opens.
                long requirementId = (long) params.get("id");
                controller = new RequirementController(requirementId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return controller;
    }


    private static Controller getEditController(Map<String, Object> params) {
        String title = "";
        String text = "";
        EditTextController.OnTextEditedListener listener = null;
        int id = 0;

        // An EditTextController is always returned. A missing "id" stays 0. If a cast fails,
        // fields read before the failure keep their values and the rest keep their defaults.
        try {
            if (params != null) {
                title = (String) params.get("title");
                text = (String) params.get("text");
                // The value must be an Integer. The null check keeps unboxing from throwing when
                // the entry is absent or null.
                if (params.get("id") != null) id = (int) params.get("id");
                listener = (EditTextController.OnTextEditedListener) params.get("edit_text_listener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new EditTextController(title, text, id ,listener);
    }
}
