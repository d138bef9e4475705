package im.crisp.client.internal.model;

/*
 * Socket events sent by the client (name → class).
 * session:create                   events.SessionCreate
 * session:join                     events.SessionJoin
 * session:heartbeat                events.SessionHeartbeat
 * notification:register            events.NotificationRegister
 * notification:unregister          events.NotificationUnregister
 * session:set_email                events.SetEmail
 * session:set_phone                events.SetPhone
 * session:set_nickname             events.SetNickname
 * session:set_avatar               events.SetAvatar
 * session:set_company              events.SetCompany
 * session:set_data                 events.SetData
 * session:set_segments             events.SetSegments
 * session:events                   events.SessionEvents
 * message:send                     events.MessageSend
 * message:received:local           events.LocalMessageReceived
 * message:update                   events.MessageUpdate
 * message:acknowledge:read         events.AcknowledgeRead
 * message:acknowledge:delivered    events.AcknowledgeDelivered
 * message:acknowledge:pending      events.AcknowledgePending
 * message:compose:send             events.MessageComposeSend
 * storage:sync:update              events.StorageSyncUpdate
 * helpdesk:article:search          events.ArticleSearch
 * helpdesk:article:suggest         events.ArticleSuggest
 * media:animation:list             events.AnimationList
 * session:feedback:rate            events.FeedbackRate
 * bot:scenario:run                 outgoing.NamedAction
 * bucket:url:upload:generate       network.events.outbound.BucketUrlUploadGenerateEvent
 */

/**
 * A socket event sent by the client: the event name set by each subclass and, as payload, the JSON
 * of its non-transient fields.
 */
public abstract class OutboundEvent extends JsonModel {
}
