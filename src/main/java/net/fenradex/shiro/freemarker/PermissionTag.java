/*
 * Base FreeMarker directive that reads the required name parameter and writes the directive body
 * only when the subclass's showTagBody check passes for that name. Subclasses usually decide with
 * isPermitted, which asks the Shiro subject bound to the current thread.
 */
package net.fenradex.shiro.freemarker;

import java.io.IOException;
import java.util.Map;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import org.apache.shiro.SecurityUtils;

/**
 * <p>权限标签基类：读取 name 属性，showTagBody 为 true 时输出标签体</p>
 */
public abstract class PermissionTag implements TemplateDirectiveModel {

    @Override
    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
            throws TemplateException, IOException {
        Object name = params.get("name");
        if (name == null) {
            // A missing name fails the whole render instead of hiding the body.
            throw new TemplateModelException("The 'name' attribute of the permission tag is required.");
        }
        // A self-closing tag has a null body, so the check still runs but nothing is written.
        if (showTagBody(name.toString()) && body != null) {
            body.render(env.getOut());
        }
    }

    /**
     * 当前用户是否拥有指定权限
     */
    protected boolean isPermitted(String p) {
        return SecurityUtils.getSubject().isPermitted(p);
    }

    protected abstract boolean showTagBody(String p);
}
