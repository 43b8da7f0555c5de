package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 *  Annotation used to list a sub-path relative to the REST path associated with the owning plugin.
 *  A Plugin results in the shipment of a single scope/jar, however separate {@code PathTemplate}
 *  annotated classes within that scope can "front" entirely different "root" relative URL 
 *  paths.
 * <p>The following {@code PathTemplate} annotation:</p>
 * <code><pre>{@code @PathTemplate(value="repository") public class GetRepository... }</pre></code>
 * <p>Would, for example, result in a path of {@code /ords/cnc/repository} in association with a 
 * "Cube and Cone" application plugin {@code @Plugin(name="Cube and Cone").}</p>
 * <p>By default, ORDS components will be listen for and serve incoming traffic for all 
 * scopes and (4) HTTP standard methods including {@code GET, POST, PUT, DELETE} Utilize the 
 * {@code methods} parameter to fine tune what ORDS will serve.  
 * The following example returns general information about all objects of a particular type.
 * You could add a method=POST to additionally allow the ability to add a new object of the same type.</p>
 * <code><pre>{@code PathTemplate(value = "stuff", methods="GET") }</pre></code>
 * <p>Each {@code @PathTemplate} annotated class is called as a JAX-RS Resource Class.</p>
 * 
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
public @interface PathTemplate {
	// Fields declared in an annotation type are implicitly public, static and final, so this is a
	// compile-time constant read as PathTemplate.DEFAULT_PRIORITY, with no annotation instance
	// needed. Java inlines such constants into the class files of the code that reads them, so
	// changing the value only takes effect in that code once it is recompiled.
	static final int DEFAULT_PRIORITY = 0;
	
	/*
	 * List of media types the @PathTemplate will accept.  Intended to be used with a PUT, POST.
	 */
	String[] accepts() default {};
	
	/*
	 * Policy for a PathTemplate to allow Cross Origin Resource Sharing for external XHR calls. 
	 */
	CrossOriginSharingPolicy cors() default CrossOriginSharingPolicy.INHERIT;
	
	/*
	 * Access-Control-Allow-Origin response header will be counted true for those domains explicitely
	 * listed.  If the server setting is generic, the server shall apply its own ACAO override.
	 */
	String[] allowedOrigins() default {};
	
	/**
	 * Allows PathTemplate Resource generation with direct API access. The possible setting are 
	 * <ul>
	 * <li><code>@Plugin(documentation == DocumentationPolicy.DISABLE_COMMENTS..</code> Exclude</li>
	 * <li><code>@Plugin(documentation == DocumentationPolicy.PUBLIC.</code> Public Access</li>
	 * <li><code>@Plugin(documentation == DocumentationPolicy.AUTHORIZED.</code> Authorized Access</li>
	 * </ul>
	 * Defaults to DocumentationPolicy.AUTHORIZED;
	 */
	DocumentationPolicy documentation() default DocumentationPolicy.AUTHORIZED;
	
	/**
	 * Dictates how relative paths added to root path are validated.  
	 * The default is PathSyntaxPolicy.CHECK, which commits database the extensibility framework
	 * to verify that all insertion and path mappings have valid syntactical components.
	 */
	PathSyntaxPolicy pathValidation() default PathSyntaxPolicy.CHECK;
	
	/*
	 * Specify the value of the HTTP frame options response header.
	 */
	FramePolicy frameOptions() default FramePolicy.SAME_ORIGIN;
	
	/**
	 * List of HTTP "standard" HTTP Methods handled by {@code PathTemplate} annotated class. 
	 * <code>{GET POST PUT DELETE}</code>.
	 *
	 */
	String[] methods() default {};
	
	/**
	 * <p>Intended for use with "action" resources (and to indicate a mapping must handle the same media type as other mappings on the same path).  
	 * Used where a database PL/SQL or SQL statement is exposed from a URI entry that is not REST style.</p> 
	 * <p>The following PathTemplate (for a {@code GET} will be connected to a {@code POST} on the same
	 * path):</p>
	 * <code><pre>{@code @PathTemplate(value = "criteria", methods="GET", name="fooAction") }</pre></code>
	 * <p>Where the alias name combines with the value to deliver: {@code baseURI/criteria/fooAction}</p> 
	 */
	String name() default "";
	
	/**
	 * A positive integer that overrides ords defaults if set.  The largest value by scope wins
	 * as it overrides all lower ranking scopes (e.g. global, database application, REST path/mapping).
	 * This value will be transfered to the RequestContext as a "javax.ws.rs.core.Context"  annotated
	 * field.
	 */
	int pageSize() default -1;

	/**
	 * Applicable in the case where @PathTemplate is to allow for result set pagination.  ResultPagianationStategy 
	 * instruments how the HTTP next, first, previous rel links.  Pagination is implemented through the
	 * RequestContext "pageSize" and "offset" values.
	 */
	PaginationStrategy pagination() default PaginationStrategy.NONE;

	/**
	 * Not needed if PrivilegeFactory/PrivilegePredicate are used, otherwise, necessary if
	 * something more specific than the application is desired. @Plugin(requiresPrivilege="")
	 */
	String requiresPrivilege() default "";
	
	/**
	 * If the {@code PathTemplate}  respects {@link TransportPolicy}, certain transports will bypass
	 * that level of mapping altogether.  Statically define the desired transport for 
	 * this @PathTemplate.  Defaults to TransportPolicy.ANY, which autoconfigures 
	 * for @PathTemplate "home" deployment environment.
	 */
	TransportPolicy transport() default TransportPolicy.ANY;
	
	/**
	 * The aliased (ORDS Configurable) content exposed from a particular {@code @Mapping} or scope.
	 * No processor instruction is allowed (starting or the string "/ords") to occur.  A typical use
	 * case is "stuffs/" to produce a relative PathTemplate of "stuffs, stuffs/*., etc.
	 */
	String value();
	
	/**
	 * Optional field used to timestamp when the implementation associated with that {@code PathTemplate} 
	 * introduced the modification.
	 */
	String introducedSince() default "";
	
	/**
	 * Used to timestamp when that implementation associated with that {@code PathTemplate} deprecated changes.
	 */
	String deprecatedSince() default "";
	
	/**
	 * Designed for showing the exact sdk, jdbc distro, etc that indicates when annotated resource
	 * gets removed.
	 */
	String removedSince() default "";
	
	/**
	 * Setting the value of {@code overlaps} to true PathTemplate has the opposite affect of greed 
	 * matching and will ensure that if this entry and one that is greedy, this entry gets first
	 * crack at data under conflicting path scenario (different request for the overlapping URL arrive
	 * from different service providers).
	 */
	boolean overlaps() default false;
}
