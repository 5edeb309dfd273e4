/*
 * Registers the ShiroTags bean from the Spring web application context as the FreeMarker shared
 * variable "shiro" each time the configuration is requested. The servlet context passed in by
 * Spring is kept so the lookup can be made later.
 */
package net.fenradex.shiro.springmvc;

import freemarker.template.Configuration;

import javax.servlet.ServletContext;

import net.fenradex.shiro.freemarker.ShiroTags;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

/**
 *<p>    将ShiroTags 注册为freemarker共享变量 shiro</p>
 *
 */
public class ShiroFreemarkerConfigurer extends FreeMarkerConfigurer {

    private ServletContext servletContext;

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        // Throws IllegalStateException when no root web application context is registered in the
        // servlet context.
        ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        ShiroTags shiro = ctx.getBean(ShiroTags.class);
        configuration.setSharedVariable("shiro", shiro);
        return configuration;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        super.setServletContext(servletContext);
        // Kept in this class as well so getConfiguration can reach the web application context.
        this.servletContext = servletContext;
    }

}
